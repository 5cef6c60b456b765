/*
 * Records one loop as a range of sequence positions, with its call-parent object and its nesting
 * depth among loops on that object; instances order by start, then by end.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.LoopNode;

public class SequenceLoop implements Comparable<SequenceLoop>,ISequenceElement {
	
	LoopNode node;
	SequenceObject callParent;
	int start;
	int end;
	int depth;
	
	public SequenceLoop(LoopNode node, int start, int end, SequenceObject callParent,int depth){
		this.node = node;
		this.start = start;
		this.end = end;
		this.callParent = callParent;
		this.depth = depth;
	}

	public LoopNode getNode() {
		return node;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getDepth() {
		return depth;
	}

	public SequenceObject getParentObject() {
		return callParent;
	}

	/**
	 * For equal starts, the longer range sorts later: ranges 2–9 and 2–5 compare as 4. A null
	 * argument fails the instanceof test and raises ClassCastException.
	 */
	public int compareTo(SequenceLoop o) {
		if(o instanceof SequenceLoop){
			int first = start - o.getStart();
			if(first != 0){
				return first;
			}
			return end - o.getEnd();
		}
		throw new ClassCastException();
	}
	
	
}
