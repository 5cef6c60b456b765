/*
 * Gathers several object ids under one SequenceObject built from the first call, keeping the ids
 * in that object's own id set so every add and query goes through it.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.CallNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class ObjectGroup {
	private final SequenceObject object;
	
	public ObjectGroup(CallNode call){
		object=new SequenceObject(call);
	}

	public Set<Integer> getIds() {
	    return getSequenceObject().getIds();
	}

	public void addId(Integer id) {
	    getSequenceObject().getIds().add(id);
	}

	public void addIds(Collection<Integer> ids) {
		getSequenceObject().getIds().addAll(ids);
	}

	public boolean contains(Integer id) {
	    return getSequenceObject().getIds().contains(id);
	}

	/**
	 * True when any id in the given set belongs to the group; an empty set gives false.
	 */
	public boolean contains(Set<Integer> ids) {
		Iterator<Integer> it = ids.iterator();
		while (it.hasNext()) 
			if (contains(it.next()))return true;
		return false;
	}
	
	public SequenceObject getSequenceObject(){
		return object;
	}
}
