/*
 * Maps calls in a call tree to the SequenceObjects that stand for them in a sequence diagram.
 * makeObjectGroupes walks the visible tree and fills two maps. Calls caught by a filter or
 * carrying several ids go into objectGroupeMap keyed by the call. Single-id calls go into
 * objectMap keyed by their id, or by full class name when the id is 0. get checks the group map
 * first and then the id map with the same key rule, so makeObjectGroupes must run before lookups.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.diagram.sequencediagram.filter.IPreObjectFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectMap{
	private Map<CallNode,ObjectGroup> objectGroupeMap =new HashMap<CallNode,ObjectGroup>();
	private Map<Object, SequenceObject> objectMap = new HashMap<Object, SequenceObject>();
	
	public Object get(Object key){
		if(!(key instanceof CallNode)) return null;
		return this.get((CallNode)key);
	}

	public SequenceObject get(CallNode call){
	    ObjectGroup groupe = objectGroupeMap.get(call);
	    if (groupe != null) {
	    	return groupe.getSequenceObject();
	    }
	    // Same key rule as in makeObjectGroupes: id 0 keys by class name, so all id-0 calls of one
	    // class share one object.
	    Integer id = call.getId().iterator().next();
	    Object key = id;
	    if(id == 0)key = call.getFullClassName();
	    return objectMap.get(key);
	}

	public void clear(){
	    objectGroupeMap.clear();
	    objectMap.clear();
	}

	/**
	 * 渡されたノード以下のコールからオブジェクトを作成します。<br>
	 * @param nodes
	 * @param filters
	 */
	public void makeObjectGroupes(NodeList nodes,List<IPreObjectFilter> filters){
		CallTreeIterator nit= nodes.nodeIterator();
		while(nit.hasNext()){
			Node node=nit.nextNode();
			makeObjectGroupes(node,filters);
		}
	}

	public void makeObjectGroupes(Node node,List<IPreObjectFilter> filters){
		if(node instanceof CallNode){
		    CallNode call=(CallNode)node;
		    boolean filtered = false;
		    Iterator<IPreObjectFilter> it = filters.iterator();
		    while (it.hasNext()) {
		    	IPreObjectFilter filter = it.next();
		    	// Every matching filter gets the call, not just the first one, and a filtered call
		    	// skips the default grouping below.
		    	if (filter.filter(call)) {
		    		filter.makeSuitableGroupe(call, objectGroupeMap);
		    		filtered = true;
		    	}
		    }

		    if (!filtered) {
				//各フィルタに引っかからない場合（通常）の処理
				Set<Integer> idSet = call.getId();
				if ( idSet.size() > 1 ) {//グループ化すべきID有り
					Collection<ObjectGroup> groupes = objectGroupeMap.values();
					boolean exist = false;
					Iterator<ObjectGroup> it1 = groupes.iterator();
					while (it1.hasNext()) {
						ObjectGroup groupe = it1.next();
						// Reuses a group whose id set is equal regardless of order, so calls with
						// ids {1,2} and {2,1} share one SequenceObject.
						if (idSet.equals(groupe.getIds())) {
							objectGroupeMap.put(call, groupe);
							exist = true;
							break;
						}
					}
						
					if (!exist) {
						ObjectGroup groupe = new ObjectGroup(call);
						objectGroupeMap.put(call, groupe);
					}
				} else {//一つのIDのみ
					Integer id = idSet.iterator().next();
					Object key = id;
				    if(id == 0)key = call.getFullClassName();
					// A later call with the same key replaces the earlier SequenceObject.
					objectMap.put(key, new SequenceObject(call));
				}
		    }
		}

		// Runs for non-call nodes too; because it uses nodeIterator, the children of nodes that
		// are behind are not visited.
		CallTreeIterator it= node.nodeIterator();
		while(it.hasNext()){
		    makeObjectGroupes(it.nextNode(),filters);
		}
	}
}
