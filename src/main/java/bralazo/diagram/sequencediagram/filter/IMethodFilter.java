package bralazo.diagram.sequencediagram.filter;

import bralazo.diagram.sequencediagram.Sequence;

/**
 * This class is to filter the sequences of the sequence diagram
 * by their method, caller and callee.
 */
public interface IMethodFilter extends ISequenceFilter {
	/**
	 * filter returns NOT_FILTERING when a rule does not match, and otherwise the filter's stored
	 * type.
	 */
	public static final int NOT_FILTERING = 0;
	public static final int FILTER_ALL = 1;
	public static final int FILTER_ONLY = 2;

	/**
	 * Check the sequence against the filter rule.
	 * @param sequence sequence
	 * @return filter result (NOT_FILTERING if the rule does not match)
	 */
	public int filter(Sequence sequence);
}
