package bralazo.diagram.sequencediagram.filter;

import bralazo.calltree.CallNode;
import bralazo.diagram.sequencediagram.ObjectGroup;
import bralazo.utility.StringPatternComparator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class unifies the objects which are described by the call-node and matches
 * the rule of the object-filter.
 */
public class ObjectUnifyFilter extends ObjectFilter {

	public ObjectUnifyFilter(String packageName, String className, Set<Integer> ids, boolean canIncludeOtherId) {
		super(packageName, className, ids, canIncludeOtherId);
	}

	public void makeSuitableGroupe(CallNode node, Map<CallNode, ObjectGroup> objectGroupMap) {
		// Find a suitable group from all objects of the objectGroup
		Iterator<Map.Entry<CallNode, ObjectGroup>> it = objectGroupMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<CallNode, ObjectGroup> e = it.next();
			ObjectGroup groupe = e.getValue();
			if (isSuitableGroupe(groupe)) {
				objectGroupMap.put(node, groupe);
				groupe.addIds(node.getId());
				groupe.getSequenceObject().setNameSpace(getPackageName());
				groupe.getSequenceObject().setClassName(getClassName());
				groupe.getSequenceObject().setRenewable(false);
				// Returning right after put ends the entry-set iteration, so adding a new key
				// cannot disturb the loop.
				return;
			}
		}

		// If there is no suitable groupe, construct a new object group
		ObjectGroup groupe = new ObjectGroup(node);
		objectGroupMap.put(node, groupe);
	}

	/**
	 * Check whether groupe matches the package name, class name and id set of the
	 * object-filter
	 * @param groupe object-group
	 * @return <code>boolean</code> true if groupe is suitable
	 */
	private boolean isSuitableGroupe(ObjectGroup groupe) {
		String groupePackage = groupe.getSequenceObject().getNameSpace();
		String groupeClass = groupe.getSequenceObject().getClassName();
		Set<Integer> groupeId = groupe.getSequenceObject().getIds();

		// check package and class name
		if ((getPackageName() != null) && !StringPatternComparator.compareStringPattern(getPackageName(), groupePackage)) {
			return false;
		}

		if ((getClassName() != null) && !StringPatternComparator.compareStringPattern(getClassName(), groupeClass)) {
			return false;
		}

		// check idset
		if (getIds() == null || getIds().isEmpty()) {
			return true;
		}

		if (!getIds().containsAll(groupeId)) {
			return false;
		}

		return true;
	}
}
