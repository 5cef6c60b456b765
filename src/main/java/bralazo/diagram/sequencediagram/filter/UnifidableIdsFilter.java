package bralazo.diagram.sequencediagram.filter;

import bralazo.calltree.CallNode;
import bralazo.diagram.sequencediagram.ObjectGroup;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class unifies objects of call node into one object, if these nodes has more than
 * one id and include same id.
 */
public class UnifidableIdsFilter implements IPreObjectFilter {

	/* (#non JavaDoc)
	 * If node has more than one id (as ids), return true.
	 * @see bralazo.diagram.sequencediagram.filter.IPreObjectFilter#filter(CallNode)
	 */
	public boolean filter(CallNode node) {
		// Only nodes carrying more than one id are unified by this filter.
		if (node.getId().size() > 1) {
			return true;
		}

		return false;
	}

	public void makeSuitableGroupe(CallNode node, Map<CallNode, ObjectGroup> objectGroupMap) {
		List<Map.Entry<CallNode, ObjectGroup>> unifidableGroupeEntryList = new LinkedList<Map.Entry<CallNode, ObjectGroup>>();
		Iterator<Map.Entry<CallNode, ObjectGroup>> it = objectGroupMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<CallNode, ObjectGroup> entry = it.next();
			ObjectGroup groupe = entry.getValue();
			// Candidates are groups with more than one id for which contains holds for the node's
			// ids.
			if (groupe.getIds().size() > 1) {
				if (groupe.contains(node.getId())) {
					unifidableGroupeEntryList.add(entry);
				}
			}
		}

		if (!unifidableGroupeEntryList.isEmpty()) {

			// Objectgroups have suitable group.
			// Get the first group of it.
			Iterator<Map.Entry<CallNode, ObjectGroup>> it1 = unifidableGroupeEntryList.iterator();
			// The first candidate in the map's iteration order becomes the target, and every other
			// candidate's key is remapped to it. The map is only modified after its iteration has
			// finished.
			Map.Entry<CallNode, ObjectGroup> entry = it1.next();
			ObjectGroup groupe = entry.getValue();
			// unify all object group to the first group.
			while (it1.hasNext()) {
				entry = it1.next();
				objectGroupMap.remove(entry.getKey());

				objectGroupMap.put(entry.getKey(), groupe);
				groupe.addIds(entry.getValue().getIds());
			}

			objectGroupMap.put(node, groupe);
			groupe.addIds(node.getId());

		} else {

			// objectGroups don't have suitable group.
			// construct a new group with only one object of node
			ObjectGroup groupe = new ObjectGroup(node);

			objectGroupMap.put(node, groupe);
		}
	}
}
