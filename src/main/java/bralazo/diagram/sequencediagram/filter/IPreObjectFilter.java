package bralazo.diagram.sequencediagram.filter;

import bralazo.calltree.CallNode;
import bralazo.diagram.sequencediagram.ObjectGroup;

import java.util.Map;

/**
 * This class is to filter the node in the call tree, and construct the object-group
 * for the sequence-diagram.
 * Every filters which implement this class make the node be fixed beforehand.
 */
public interface IPreObjectFilter extends ISequenceFilter {

	/**
	 * Check whether a call node meets the rule of the filter.
	 * @param node call-node
	 * @return <code>boolean</code> true if the node meets the rule
	 */
	public boolean filter(CallNode node);

	/**
	 * Select an object-group for the node to depend the object-filter-rule.
	 * If the object of the node meets the object-filter-rule, the node will be set as
	 * the object-group. If not, a new object-group will the object-group of the node.
	 * @param node call-node
	 * @param objectGroupMap object-group-map
	 */
	public void makeSuitableGroupe(CallNode node, Map<CallNode, ObjectGroup> objectGroupMap);
}
