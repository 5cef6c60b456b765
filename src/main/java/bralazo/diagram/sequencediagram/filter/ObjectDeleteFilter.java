/*
 * Object filter that drops matching call nodes from the sequence diagram's object groups; matching
 * is inherited, and makeSuitableGroupe only removes the node's map entry.
 */
package bralazo.diagram.sequencediagram.filter;

import bralazo.calltree.CallNode;
import bralazo.diagram.sequencediagram.ObjectGroup;

import java.util.Map;
import java.util.Set;

/**
 * This class deletes the node which matches the rule of object-filter.
 */
public class ObjectDeleteFilter extends ObjectFilter {

	public ObjectDeleteFilter(String packageName, String className, Set<Integer> ids, boolean canIncludeOtherId) {
		super(packageName, className, ids, canIncludeOtherId);
	}

	/**
	 * A node that is absent from the map leaves it unchanged.
	 */
	public void makeSuitableGroupe(CallNode node, Map<CallNode, ObjectGroup> objectGroupMap) {
		if (objectGroupMap.containsKey(node)) {
			objectGroupMap.remove(node);
		}
	}

}
