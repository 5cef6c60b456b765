package bralazo.viewer.filter;

import bralazo.diagram.sequencediagram.SequenceObject;

import java.util.List;

/**
 * Makes the object filters for "Hide selected objects" and "Delete selected objects".
 */
public class FilterFactory
{
	/**
	 * An ID condition that matches no object: a range whose start lies past its end.
	 */
	private static final String NO_OBJECT = "1-0";

	/**
	 * Makes a filter for the objects of the given ID labels, e.g. "1-3" and "5". Static members
	 * (ID 0 and the label "&lt;CLASS&gt;") are left out, because they get filters of their own from
	 * createStaticObjectFilter; with nothing left the filter matches no object.
	 */
	public static ObjectFilter createObjectFilter(int state, List<String> idLabels)
	{
		StringBuilder condition = new StringBuilder();
		for (String label : idLabels) {
			if (label.equals(SequenceObject.CLASS_OBJECT_LABEL) || label.equals("0")) {
				continue;
			}
			if (label.startsWith("0-")) {
				label = "1" + label.substring(1);
			}
			if (condition.length() > 0) {
				condition.append(",");
			}
			condition.append(label);
		}
		if (condition.length() == 0) {
			condition.append(NO_OBJECT);
		}

		ObjectFilter filter = new ObjectFilter();
		filter.setVisibleState(state);
		filter.setObjectCondition(condition.toString());
		return filter;
	}

	/**
	 * Makes a filter for the static member (ID 0) of one class.
	 */
	public static ObjectFilter createStaticObjectFilter(int state, String nameSpace, String className)
	{
		ObjectFilter filter = new ObjectFilter();
		filter.setVisibleState(state);
		filter.setPackageCondition(nameSpace);
		filter.setClassCondition(className);
		filter.setObjectCondition("0");
		return filter;
	}
}
