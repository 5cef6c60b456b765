package bralazo.diagram.sequencediagram.filter;

import bralazo.calltree.CallNode;
import bralazo.diagram.sequencediagram.ObjectGroup;
import bralazo.utility.StringPatternComparator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class filters the node and build the suitable object-group
 * which describe the set of call-tree node.
 */
public abstract class ObjectFilter implements IPreObjectFilter {
	/** package name of the object-filter-rule */
	private final String packageName;
	/** class name of the object-filter-rule */
	private final String className;
	/** id of the object-filter-rule (optional) */
	private final Set<Integer> ids;
	/** flag if other ids are available in the object-filter-rule */
	private final boolean canIncludeOtherId;
	
	/**
	 * ObjectFilter Constructor
	 * @param packageName <code>String</code> package name
	 * @param className <code>String</code> class name
	 * @param ids <code>Set<Integer></code> id
	 * @param otherId <code>boolean</code>
	 */
	public ObjectFilter(String packageName, String className, Set<Integer> ids, boolean otherId) {
		this.packageName = packageName;
		this.className = className;
		// Keeps a sorted copy of the ids; null stays null.
		if (ids != null) {
			this.ids = new TreeSet<Integer>();
			this.ids.addAll(ids);
		} else {
			this.ids = null;
		}
		canIncludeOtherId = otherId;
	}

	public boolean filter(CallNode node) {
		/* check package name if given */
		if (packageName != null && !StringPatternComparator.compareStringPattern(packageName, node.getPackageName())) {
			return false;
		}

		/* check class name if given */
		if (className != null && !StringPatternComparator.compareStringPattern(className, node.getClassName())) {
			return false;
		}

		/* check ids */
		if (canIncludeOtherId) {
			if (ids != null && !ids.isEmpty() && !ids.containsAll(node.getId())) {
				return false;
			}
		} else if (ids == null || ids.isEmpty() || !ids.equals(node.getId())) {
			return false;
		}

		return true;
	}

	/**
	 * Ids are appended with no separator, e.g. {1,2} prints as "pkg.Cls(12)". Null or empty ids
	 * print "*".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getPackageName() + "." + getClassName() + "(");
		if (getIds() == null || getIds().isEmpty()) {
			buffer.append("*");
		} else {
			for (Iterator<Integer> it = getIds().iterator(); it.hasNext();) {
				buffer.append(it.next());
			}
		}
		buffer.append(")");

		return buffer.toString();
	}

	public abstract void makeSuitableGroupe(CallNode node, Map<CallNode, ObjectGroup> objectGroupMap);

	public boolean isCanIncludeOtherId() {
		return canIncludeOtherId;
	}

	public String getClassName() {
		return className;
	}

	public Set<Integer> getIds() {
		return ids;
	}

	public String getPackageName() {
		return packageName;
	}
}
