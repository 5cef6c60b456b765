/*
 * Decides whether a sequence in a sequence diagram matches a rule built from a method-name
 * pattern, caller and callee package, class and id constraints, and same-package, same-class and
 * same-id flags. filter checks each rule in turn, returning NOT_FILTERING on the first mismatch
 * and the stored type once every rule passes. A sequence with no caller start object takes a
 * separate path where the caller rules must be absent or wildcards.
 */
package bralazo.diagram.sequencediagram.filter;

import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.utility.StringPatternComparator;

import java.util.Set;
import java.util.TreeSet;

/**
 * This class filters the node depending on the object-filter-rules.
 */
public class MethodFilter implements IMethodFilter {
	/**
	 * Value that filter returns when a sequence matches every rule.
	 */
	private int type = IMethodFilter.FILTER_ALL;

	private String methodName;
	private String callerPackage;
	private String callerClass;
	/**
	 * With callerContainsOtherId false, an empty set never matches; with it true, an empty set
	 * matches any caller ids.
	 */
	private Set<Integer> callerId = new TreeSet<Integer>();
	private boolean callerContainsOtherId = false;
	private String calleePackage = null;
	private String calleeClass = null;
	private Set<Integer> calleeId = new TreeSet<Integer>();
	private boolean calleeContainsOtherId = false;
	/**
	 * When set, caller and callee package must be equal and calleePackage is ignored; sameClass
	 * and sameId likewise replace the callee class and id rules, and with no caller any of these
	 * flags makes the sequence fail.
	 */
	private boolean samePackage = false;
	private boolean sameClass = false;
	private boolean sameId = false;

	public MethodFilter(int type, String methodName, String callerPackage, String callerClass, Set<Integer> callerId, boolean collerContainsOtherId, String calleePackage, String calleeClass, Set<Integer> calleeId, boolean colleeContainsOtherId, boolean samePackage, boolean sameClass, boolean sameId) {

		// filter type
		if (type == IMethodFilter.NOT_FILTERING) {
			this.type = IMethodFilter.FILTER_ALL;
		} else if (type == IMethodFilter.FILTER_ALL) {
			this.type = IMethodFilter.FILTER_ONLY;
		}

		// methodName
		this.methodName = methodName;

		// caller
		this.callerPackage = callerPackage;
		this.callerClass = callerClass;
		if (callerId != null) {
			// The id sets are copied into this filter's own TreeSets, so later changes to the
			// passed sets do not alter the rule; a null argument leaves the set empty.
			this.callerId.addAll(callerId);
		}
		callerContainsOtherId = collerContainsOtherId;

		// calleePackage
		this.calleePackage = calleePackage;
		this.calleeClass = calleeClass;
		if (calleeId != null) {
			this.calleeId.addAll(calleeId);
		}
		calleeContainsOtherId = colleeContainsOtherId;

		// sameFlags
		this.samePackage = samePackage;
		this.sameClass = sameClass;
		this.sameId = sameId;

	}

	public int filter(Sequence sequence) {
		SequenceObject caller = sequence.getStart();
		SequenceObject callee = sequence.getEnd();

		// methodName must match
		if (methodName != null) {
			// The method name is checked first, for sequences with or without a caller; a null
			// methodName accepts any name.
			if (StringPatternComparator.compareStringPattern(methodName, sequence.getNode().getMethodName()) == false) {
				return IMethodFilter.NOT_FILTERING;
			}
		}

		if (caller != null) {
			// add callerPackage
			if (callerPackage != null) {
				if (StringPatternComparator.compareStringPattern(callerPackage, caller.getNameSpace()) == false) {
					return IMethodFilter.NOT_FILTERING;
				}
			}

			// add callerClass
			if (callerClass != null) {
				if (StringPatternComparator.compareStringPattern(callerClass, caller.getClassName()) == false) {
					return IMethodFilter.NOT_FILTERING;
				}
			}

			// add callerId
			if (callerContainsOtherId) {
				// This is a subset test: a rule of {3} with other ids allowed accepts caller ids
				// {3,5}; without that flag only exactly {3} passes, because {3,5} does not equal
				// {3}.
				if (callerId != null && !callerId.isEmpty() && !caller.getIds().containsAll(callerId)) {
					return IMethodFilter.NOT_FILTERING;
				}

			} else if (callerId == null || callerId.isEmpty() || !caller.getIds().equals(callerId)) {
				return IMethodFilter.NOT_FILTERING;

			}

			// add samePackage
			// calleePackage is ignored when samePackage is set
			if (samePackage) {
				// samePackage compares the namespaces with plain equals, not as a pattern.
				if (caller.getNameSpace().equals(callee.getNameSpace()) == false) {
					return IMethodFilter.NOT_FILTERING;
				}
			} else if (calleePackage != null && StringPatternComparator.compareStringPattern(calleePackage, callee.getNameSpace()) == false) {
				return IMethodFilter.NOT_FILTERING;
			}

			// add sameClass
			if (sameClass) {
				if (caller.getClassName().equals(callee.getClassName()) == false) {
					return IMethodFilter.NOT_FILTERING;
				}
			} else if (calleeClass != null && StringPatternComparator.compareStringPattern(calleeClass, callee.getClassName()) == false) {
				return IMethodFilter.NOT_FILTERING;
			}

			// add sameId
			if (sameId) {
				// sameId requires identical id sets on both ends and takes precedence over
				// calleeId and calleeContainsOtherId.
				if (!caller.getIds().equals(callee.getIds())) {
					return IMethodFilter.NOT_FILTERING;
				}
			} else if (calleeContainsOtherId) {
				if (calleeId != null && !calleeId.isEmpty() && !callee.getIds().containsAll(calleeId)) {
					return IMethodFilter.NOT_FILTERING;
				}
			} else if (calleeId == null || calleeId.isEmpty() || !callee.getIds().equals(calleeId)) {
				return IMethodFilter.NOT_FILTERING;
			}
		} else {
			// caller == null

			// callerPackage
			if (callerPackage != null && callerPackage.equals("*") == false) {
				return IMethodFilter.NOT_FILTERING;
			}

			// callerClass
			if (callerClass != null && callerClass.equals("*") == false) {
				return IMethodFilter.NOT_FILTERING;
			}

			// callerId
			if (!callerContainsOtherId) {
				return IMethodFilter.NOT_FILTERING;
			} else if (!(callerId == null) && !callerId.isEmpty()) {
				return IMethodFilter.NOT_FILTERING;
			}

			// sameFlags
			if (samePackage || sameClass || sameId) {
				return IMethodFilter.NOT_FILTERING;
			}

			// calleePackage
			if (calleePackage != null && StringPatternComparator.compareStringPattern(calleePackage, callee.getNameSpace()) == false) {
				return IMethodFilter.NOT_FILTERING;
			}

			// calleeClass
			if (calleeClass != null && StringPatternComparator.compareStringPattern(calleeClass, callee.getClassName()) == false) {
				return IMethodFilter.NOT_FILTERING;
			}

			// calleeId
			if (calleeContainsOtherId) {
				if (calleeId != null && !calleeId.isEmpty() && !callee.getIds().containsAll(calleeId)) {
					return IMethodFilter.NOT_FILTERING;
				}
			} else if (calleeId == null || calleeId.isEmpty() || !callee.getIds().equals(calleeId)) {
				return IMethodFilter.NOT_FILTERING;
			}
		}

		// all rules matched
		return type;
	}
}
