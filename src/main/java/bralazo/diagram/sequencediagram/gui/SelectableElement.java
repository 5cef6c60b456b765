/*
 * Pairs a clickable rectangle on the diagram with the sequence element drawn there, plus a
 * priority that picks which of the canvas's per-priority lists holds it. Ordering and equality
 * look only at the rectangle, so two instances with the same size and position are equal even when
 * their elements differ.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.diagram.sequencediagram.ISequenceElement;

import java.awt.Point;
import java.awt.Rectangle;

// 選択可能な要素
public class SelectableElement implements Comparable<SelectableElement> {
	// 優先順
	public static final int SEQUENCE_LINE = 0;
	public static final int SEQUENCE_STRING = 1;
	public static final int CALLED = 2;
	public static final int LOOP = 3;
	public static final int BLOCK = 4;
	/**
	 * Count of the priority values above; the canvas creates this many lists, indexed by priority,
	 * and checks clicks from index 0 upward.
	 */
	public static final int PRIORITY_NUM = 5;
	
	// 範囲
	private Rectangle range;
	// 対応する要素
	private ISequenceElement element;
	// 優先順
	private int priority;
	
	public SelectableElement(Rectangle range, ISequenceElement element, int priority) {
		this.range = range;
		this.element = element;
		this.priority = priority;
	}
	
	public SelectableElement(Rectangle range, ISequenceElement element) {
		this.range = range;
		this.element = element;
		this.priority = CALLED;
	}
	
	// ポイントが選択範囲内か判定
	public boolean isInRange(Point p) {
		// Both edges count as inside: a range at x 10 with width 5 accepts x from 10 through 15.
		return range.getX() <= p.x && (range.getX() + range.getWidth()) >= p.x
			&& range.getY() <= p.y && (range.getY() + range.getHeight()) >= p.y;
	}
	
	public boolean isInRange(int x, int y) {
		return range.getX() <= x && (range.getX() + range.getWidth()) >= x
				&& range.getY() <= y && (range.getY() + range.getHeight()) >= y;
	}
	
	public Rectangle getRange() {
		return range;
	}
	
	public ISequenceElement getElement() {
		return element;
	}
	
	public int getPriority() {
		return priority;
	}
	
	@Override
	public int compareTo(SelectableElement o) {
		if (!(o instanceof SelectableElement)) return 1;
		
		// Smaller rectangles, by width plus height, sort first; ties fall back to x, then y, each
		// difference truncated to int. A TreeSet therefore refuses an element whose sum and
		// position match one it already holds.
		int large = (int)(getRange().getWidth() + getRange().getHeight()
				- o.getRange().getWidth() - o.getRange().getHeight());
		if (large != 0) return large;
		
		int pointX = (int)(getRange().getX() - o.getRange().getX());
		if (pointX != 0) return pointX;

		return (int)(getRange().getY() - o.getRange().getY());
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SelectableElement)) return false;
		if (compareTo((SelectableElement)o) == 0) return true;
		return false;
	}
}
