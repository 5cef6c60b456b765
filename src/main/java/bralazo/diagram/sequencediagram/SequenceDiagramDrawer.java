/*
 * Draws a sequence diagram onto an AWT Graphics and reports where each clickable shape landed.
 * drawTopObject paints the object header boxes on their own. drawDiagram works out which object
 * columns and sequence rows fall inside the view. It then draws lifelines and activation boxes,
 * loop frames, and call, return and exception arrows, in that order, so later shapes paint over
 * earlier ones. Selection is read from the model's selection model and shown by recolouring, and
 * each drawn shape that can be picked is returned as a SelectableElement with its rectangle.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.calltree.SimpleLoopNode;
import bralazo.diagram.sequencediagram.gui.SelectableElement;
import bralazo.utility.StringMaker;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * SequenceDiagram描画担当クラス
 *
 */

public class SequenceDiagramDrawer {
	/**
	 * Prefix put in front of the label of a CALL sequence whose isBranch() is true.
	 */
	private static final String BRANCH_MARK = "? ";

	/**
	 * Draws only the header columns near the horizontal view, one column of slack on each side.
	 * Each visible header is drawn in three parts on successive text rows: the name space followed
	 * by ":", the class name, then the object's ids in whatever rows the box has left.
	 */
	public static void drawTopObject(SequenceDiagramModel model, SequenceDiagramAdjuster adjuster, Graphics g, Rectangle viewRange) {
		if (model == null || adjuster == null || g == null || viewRange == null) {
			return;
		}
		
		g.setFont(g.getFont().deriveFont(adjuster.getFontSize()));
		int objectSpace = adjuster.getObjectSpace();
		int objectWidth = adjuster.getObjectWidth();
		
		// Column pitch is objectWidth + objectSpace. For example, with left margin 10, width 80,
		// space 20 and view x 250, the start is (240 / 100) - 1 = 1 and the end is widened by one
		// the same way.
		int startObjectIndex = (int) ((viewRange.getX() - adjuster.getMargin().left) / (objectWidth + objectSpace)) - 1;
		int endObjectIndex = (int) ((viewRange.getMaxX() - adjuster.getMargin().left) / (objectWidth + objectSpace)) + 1;
		if (startObjectIndex < 0) {
			startObjectIndex = 0;
		}
		if (endObjectIndex >= model.getObjectList().size()) {
			endObjectIndex = model.getObjectNum() - 1;
		}
		// x is bumped by one pitch before each draw, so object i lands at left margin + (i + 1) *
		// pitch - view x + 1. This is one pitch right of its raw slot, matching the lifeline
		// positions in drawObjectLine.
		int x = adjuster.getMargin().left + (objectWidth + objectSpace) * startObjectIndex - (int) viewRange.getX() + 1;
		int fontHeight = g.getFontMetrics().getHeight();
		Set<Integer> selectedSet = model.getSelectionModel().getSelectedObjectIndex();
		
		// Row index one above the view top, from the view y divided by the row height. isVisible
		// is asked with this value.
		int top = (int) viewRange.getY() / adjuster.getSequenceSpace() - 1;
		for (int i = startObjectIndex; i <= endObjectIndex; i++) {
			SequenceObject object = model.getObject(i);
			x += objectWidth + objectSpace;
			if (object.isVisible(top)) {
				// The selected set holds list positions, so it is checked with the loop index i.
				// The fill goes first so the outline and text are drawn over it.
				if (selectedSet.contains(new Integer(i))) {
					Color bColor = g.getColor();
					g.setColor(selectionColor);
					g.fillRect(x, adjuster.getMargin().top, adjuster.getObjectWidth(), adjuster.getObjectHeight());
					g.setColor(bColor);
				}
				g.drawRect(x, adjuster.getMargin().top, adjuster.getObjectWidth(), adjuster.getObjectHeight());
				String packageName = object.getNameSpace();
				// Both name helpers return how many text rows they used, so each later block
				// starts on the baseline of the row after the last one drawn.
				int line = drawPackageName(g, packageName + ":",
						x + 3, adjuster.getMargin().top + fontHeight,
						adjuster.getObjectWidth() - 3);
				String className = object.getClassName();
				// line now counts the package rows plus the class name rows. It is used below both
				// for the y of the id text and for the rows left over.
				line += drawClassName(g, className,
						x + 3, adjuster.getMargin().top + fontHeight * (line + 1),
						adjuster.getObjectWidth() - 3);
				// Text rows still free in the box. For example, height 60 and font height 15 give
				// 4 rows; with one package row and one class row, 2 rows remain for the ids.
				int space = adjuster.getObjectHeight() / fontHeight - line;
				drawObjectIdString(g,
						object.getIds(),
						x + 3, adjuster.getMargin().top + fontHeight * (line + 1),
						adjuster.getObjectWidth() - 3, space);
			}
		}
	}

	/**
	 * Draws text in one row if it fits the width. Otherwise it wraps at '.' positions, taking the
	 * longest prefix that fits. It returns the number of rows drawn, and each row is one font
	 * height below the previous.
	 */
	private static int drawPackageName(Graphics g, String text, int x, int y, int spaceWidth) {
		FontMetrics fm = g.getFontMetrics();
		int textWidth = fm.stringWidth(text);
		if (textWidth <= spaceWidth) {
			g.drawString(text, x, y);
			return 1;
		}

		// Cut points are every '.' after the first character, plus the text length so the whole
		// remainder is always a candidate. A row that ends before a '.' leaves that '.' at the
		// start of the next row.
		List<Integer> cutIndex = new ArrayList<Integer>();
		for (int i = 1; i < text.length(); i++) {
			if (text.charAt(i) == '.') {
				cutIndex.add(new Integer(i));
			}
		}
		cutIndex.add(new Integer(text.length()));
		int start = 0;
		int y2 = y;
		int line = 0;
		// i starts at the last cut and moves to shorter cuts until the piece from start fits.
		// After each row it resets to the last cut. For example, "aa.bb.cc:" with room for five
		// characters has cuts [2, 5, 9]: 0..9 is too wide, 0..5 "aa.bb" is drawn, then 5..9 ".cc:"
		// is drawn, and 2 is returned.
		for (int i = cutIndex.size() - 1; start < text.length();) {
			int index = cutIndex.get(i).intValue();
			String subText;
			// Stepping back has reached the cut equal to start. The piece up to the next cut is
			// drawn even if it is too wide, so every pass advances start.
			if (index == start && cutIndex.size() > i + 1) {
				index = cutIndex.get(i + 1).intValue();
				subText = text.substring(start, index);
				g.drawString(subText, x, y2);
				start = index;
				y2 += fm.getHeight();
				i = cutIndex.size() - 1;
				line++;
			} else {
				subText = text.substring(start, index);
				// At i == 0 no shorter cut exists, so the first piece is drawn even when it
				// overflows the width.
				if (fm.stringWidth(subText) > spaceWidth
						&& i != 0) {
					i--;
				} else {
					// An empty piece is replaced by the rest of the text so that start still moves
					// to the end.
					if (subText.equals("")) {
						subText = text.substring(start, text.length());
						index = text.length();
					}
					g.drawString(subText, x, y2);
					start = index;
					y2 += fm.getHeight();
					i = cutIndex.size() - 1;
					line++;
				}
			}
		}
		return line;
	}

	/**
	 * Same wrapping scheme as drawPackageName, except cut points are also placed before each
	 * upper-case letter. A narrow box therefore splits "FooBarBaz" into rows "Foo", "Bar", "Baz".
	 */
	private static int drawClassName(Graphics g, String text, int x, int y, int spaceWidth) {
		FontMetrics fm = g.getFontMetrics();
		int textWidth = fm.stringWidth(text);
		if (textWidth <= spaceWidth) {
			g.drawString(text, x, y);
			return 1;
		}

		List<Integer> cutIndex = new ArrayList<Integer>();
		for (int i = 1; i < text.length(); i++) {
			// Index 0 is never a cut, so a leading capital does not produce an empty first row.
			if (Character.isUpperCase(text.charAt(i)) || text.charAt(i) == '.') {
				cutIndex.add(Integer.valueOf(i));
			}
		}
		cutIndex.add(new Integer(text.length()));
		if (cutIndex.isEmpty()) {
			return 0;
		}
		int start = 0;
		int y2 = y;
		int line = 0;
		for (int i = cutIndex.size() - 1; start < text.length();) {
			int index = cutIndex.get(i).intValue();
			String subText;
			if (index == start && cutIndex.size() > i + 1) {
				index = cutIndex.get(i + 1).intValue();
				subText = text.substring(start, index);
				g.drawString(subText, x, y2);
				start = index;
				y2 += fm.getHeight();
				i = cutIndex.size() - 1;
				line++;
			} else {
				subText = text.substring(start, index);
				if (fm.stringWidth(subText) > spaceWidth
						&& i != 0) {
					i--;
				} else {
					g.drawString(subText, x, y2);
					start = index;
					y2 += fm.getHeight();
					i = cutIndex.size() - 1;
					line++;
				}
			}
		}
		return line;
	}

	/**
	 * Writes the id list comma-separated, wrapping by token, for at most maxLine rows. When rows
	 * run out with tokens still unread, the last row is cut short with "...". x2 stays 0, so every
	 * row starts at x.
	 */
	private static void drawObjectIdString(Graphics g, Set<Integer> ids, int x, int y, int spaceWidth, int maxLine) {
		FontMetrics fm = g.getFontMetrics();
		int charHeight = fm.getHeight();
		int y2 = y;
		int x2 = 0;
		int lineCount = 0;
		// The ids are turned into one comma-separated string by StringMaker and split back into
		// tokens, so each id is placed whole and never broken across rows.
		StringTokenizer st = new StringTokenizer(StringMaker.IntSetToString(ids), ",");
		String backup = null;
		// A token that would bring the line to spaceWidth or beyond is held in backup and starts
		// the next line; a token that alone reaches spaceWidth takes a line of its own.
		while (st.hasMoreTokens() || backup != null) {
			StringBuffer buffer = new StringBuffer();
			while (st.hasMoreTokens() || backup != null) {
				String sid;
				if (backup != null) {
					sid = backup;
					backup = null;
				} else {
					sid = st.nextToken();
				}
				if (buffer.length() != 0 && fm.stringWidth(buffer.toString() + sid) >= spaceWidth) {
					backup = sid;
					break;
				} else {
					buffer.append(sid + ",");
				}
			}
			if (buffer.length() != 0) {
				// On the last allowed row, with tokens still left, the final three characters of
				// the buffer (its trailing comma included) become "..." and drawing stops. For
				// example, with maxLine 2 the second row is the one shortened.
				if (lineCount + 1 >= maxLine && st.hasMoreTokens()) {
					buffer.delete(Math.max(0, buffer.length() - 3), buffer.length());
					buffer.append("...");
					g.drawString(buffer.toString(), x + x2, y2);
					return;
				}
				// Each token was appended with a trailing comma, so the last one is dropped before
				// the row is drawn.
				buffer.deleteCharAt(buffer.length() - 1);
				g.drawString(buffer.toString(), x + x2, y2);
				lineCount++;
				y2 += charHeight;
			}
		}

	}

	/**
	 * シーケンス図全体を描画する
	 * 受け取ったパラメータをもとにオブジェクトを描画する
	 * どのオブジェクトを描画し、どのオブジェクトを描画しないかは
	 * ここで決定する
	 * 
	 * @param adjuster 横幅定数の設定クラス
	 * @param g Graphicsオブジェクト
	 * @param viewRange 表示範囲の左端と上端との座標
	 * @param drawRange 描画領域 (viewRangeを含む)
	 * @return 選択可能要素のリスト
	 */
	public static List<SelectableElement> drawDiagram(SequenceDiagramModel model,
			SequenceDiagramAdjuster adjuster, Graphics g, Rectangle viewRange,
			Rectangle drawRange) {
		// Returned as an empty list when any argument is null. When filled, it lists activation
		// boxes first, then loop frames, then arrow lines and labels.
		List<SelectableElement> selectables = new LinkedList<SelectableElement>();

		if (adjuster == null || model == null || viewRange == null
				|| drawRange == null || g == null) {
			return selectables;
		}

		g.setFont(g.getFont().deriveFont(adjuster.getFontSize()));

		//object間の幅
		int objectSpace = adjuster.getObjectSpace();
		//objectの幅
		int objectWidth = adjuster.getObjectWidth();
		//sequenceの縦幅
		int sequenceSpace = adjuster.getSequenceSpace();

		//描画範囲左端のobjectのindexを返す
		int xStartIndex = ((int) viewRange.getX() - adjuster.getMargin().left - objectSpace)
				/ (objectWidth + objectSpace);
		// Clamping to the count rather than count - 1 makes the drawing loops run zero times when
		// the view is past the last column. The same applies to the row start below.
		if (xStartIndex < 0) {
			xStartIndex = 0;
		} else if (xStartIndex >= model.getObjectNum()) {
			xStartIndex = model.getObjectNum();
		}
		//描画範囲右端のobjectのindexを返す
		int xEndIndex = ((int) viewRange.getX() + (int) viewRange.getWidth() - adjuster
				.getMargin().left)
				/ (objectWidth + objectSpace) - 1;
		if (xEndIndex >= model.getObjectNum()) {
			xEndIndex = model.getObjectNum() - 1;
		}
		//描画範囲上端にあるsequenceに対応するindexを返す
		int yStartIndex = (int) (viewRange.getY() - adjuster.getMargin().top)
				/ sequenceSpace - 1;
		// The extra -1 adds one row of slack above the view. For example, view y 200, top margin
		// 20 and row height 30 give 180 / 30 - 1 = 5.
		if (yStartIndex < 0) {
			yStartIndex = 0;
		} else if (yStartIndex >= model.getSequenceNum()) {
			yStartIndex = model.getSequenceNum();
		}
		//描画範囲下端にあるsequenceに対応するindexを返す
		int yEndIndex = (int) (viewRange.getY() + viewRange.getHeight() - adjuster
				.getMargin().top)
				/ sequenceSpace + yStartIndex;
		// The end row is kept inside the model so getSequence in drawSequence gets only existing
		// indices.
		if (yEndIndex >= model.getSequenceNum()) {
			yEndIndex = model.getSequenceNum() - 1;
		}
		// Every model coordinate computed below gets these offsets, so shapes are placed relative
		// to drawRange's origin instead of viewRange's.
		int xGap = (int) (drawRange.getX() - viewRange.getX());
		int yGap = (int) (drawRange.getY() - viewRange.getY());

		// Order matters: arrows and labels drawn last sit on top of lifelines, activation boxes
		// and loop frames.
		selectables.addAll(drawObjectLine(model, adjuster, g, xStartIndex, xEndIndex,
				yStartIndex, yEndIndex, xGap, yGap));
		selectables.addAll(drawLoop(model, adjuster, g, xStartIndex, xEndIndex,
				yStartIndex, yEndIndex, xGap, yGap));
		selectables.addAll(drawSequence(model, adjuster,
				g, xStartIndex, xEndIndex, yStartIndex, yEndIndex, xGap, yGap));

		return selectables;
	}

	/**
	 * オブジェクト線とObjectActivityを描画する
	 * 
	 * @param adjuster 横幅定数設定クラス
	 * @param g Graphicsオブジェクト
	 * @param startObjectIndex 開始オブジェクトindex
	 * @param endObjectIndex 終了オブジェクトindex
	 * @param startSequenceIndex 開始シーケンスindex
	 * @param endSequenceIndex 終了シーケンスindex
	 * @param xGap 描画位置調整
	 * @param yGap 描画位置調整
	 */
	private static List<SelectableElement> drawObjectLine(SequenceDiagramModel model,
			SequenceDiagramAdjuster adjuster, Graphics g, int startObjectIndex,
			int endObjectIndex, int startSequenceIndex, int endSequenceIndex, int xGap, int yGap) {
		//描画範囲を下方向に2シーケンス分広げる
		endSequenceIndex += 2;
		// Object i's lifeline runs down the centre of column i + 1, and row k is at baseY + k *
		// sequenceSpace.
		int objectSpace = adjuster.getObjectSpace();
		int objectWidth = adjuster.getObjectWidth();
		int sequenceSpace = adjuster.getSequenceSpace();
		int calledWidth = adjuster.getCalledWidth();
		int leftX = adjuster.getMargin().left
			+ (startObjectIndex) * (objectWidth + objectSpace) + xGap;
		int baseY = yGap + adjuster.getMargin().top;
		List<SelectableElement> selectableObjects = new LinkedList<SelectableElement>();

		for (int i = startObjectIndex; i <= endObjectIndex; i++) {
			SequenceObject object = model.getObject(i);
			leftX += objectWidth + objectSpace;
			int madeIndex = object.getMadeIndex();
			int lastUsedIndex = object.getLastUsedIndex();

			// オブジェクトの生成されるシーケンスより開始シーケンスが前
			if (startSequenceIndex < madeIndex) {
				if (endSequenceIndex < madeIndex) {
					// 終了シーケンスも生成されるシーケンスより前なので全線点線
					drawDottedLine(g, leftX + objectWidth / 2, sequenceSpace * startSequenceIndex
							+ baseY, leftX + objectWidth / 2, sequenceSpace * endSequenceIndex
							+ baseY, adjuster.getDottedLineSize() / 2, adjuster.getDottedLineSize());
				} else {
					// 終了シーケンスが生成されるシーケンスより後なので
					// 生成されるシーケンスまで点線
					drawDottedLine(g, leftX + objectWidth / 2, sequenceSpace * startSequenceIndex
							+ baseY, leftX + objectWidth / 2, sequenceSpace * madeIndex + baseY,
							adjuster.getDottedLineSize() / 2, adjuster.getDottedLineSize());
				}
			}

			// 開始シーケンスが最後にそのオブジェクトが使われるシーケンスより
			// 前にあってかつ終了シーケンスがオブジェクトが生成されるシーケンス
			// より後にある
			if (startSequenceIndex < lastUsedIndex && endSequenceIndex > madeIndex) {

				// The solid part runs from max(start row, madeIndex) to min(end row,
				// lastUsedIndex). Each branch picks one of those four combinations.
				if (startSequenceIndex < madeIndex && endSequenceIndex < lastUsedIndex) {
					//生成から終了シーケンスまで描画
					g.drawLine(leftX + objectWidth / 2, sequenceSpace * madeIndex + baseY, leftX
							+ objectWidth / 2, sequenceSpace * endSequenceIndex + baseY);

				} else if (startSequenceIndex < madeIndex && endSequenceIndex >= lastUsedIndex) {
					//生成から最終利用シーケンスまで描画
					g.drawLine(leftX + objectWidth / 2, sequenceSpace * madeIndex + baseY, leftX
							+ objectWidth / 2, sequenceSpace * lastUsedIndex + baseY);

				} else if (startSequenceIndex >= madeIndex && endSequenceIndex < lastUsedIndex) {
					//開始シーケンス位置から終了シーケンスまで描画
					g.drawLine(leftX + objectWidth / 2, sequenceSpace * startSequenceIndex + baseY,
							leftX + objectWidth / 2, sequenceSpace * endSequenceIndex + baseY);

				} else {
					//開始シーケンス位置から最後に使用されるシーケンスまで描画
					g.drawLine(leftX + objectWidth / 2, sequenceSpace * startSequenceIndex + baseY,
							leftX + objectWidth / 2, sequenceSpace * lastUsedIndex + baseY);
				}
			}

			// Activation boxes are centred on the lifeline and offset by level, so nested
			// activations step right.
			int centerX = leftX + objectWidth / 2;
			int calledStartX = centerX - calledWidth / 2;

			// Boxes are visited from last to first, and any box wholly above or below the widened
			// row range is skipped.
			for (int j = object.getCalledNum() - 1; j >= 0; j--) {
				Called called = object.getCalled(j);
				if (called.getStart() > endSequenceIndex
						|| called.getEnd() < startSequenceIndex) {
					continue;
				}
				// Each nesting level shifts the box half a box width to the right, so a box at
				// level 2 starts one full calledWidth right of level 0.
				int x = calledStartX + calledWidth * called.getLevel() / 2;
				int y = called.getStart() * sequenceSpace + baseY;
				// start and end are inclusive rows. For example, start 3 and end 5 with row height
				// 20 give a box at 60 + baseY that is 60 tall.
				int height = (called.getEnd() - called.getStart() + 1) * sequenceSpace;
				Color backupColor = g.getColor();
				if (calledIsSelected(model, called)) {
					g.setColor(Color.BLUE);
				}
				// Nodes marked behind are filled solid in the current colour. Others get a white
				// fill with an outline, so they cover the lifeline without looking filled.
				if (called.getCallSequence().getNode().isBehind()) {
					g.fillRect(x, y, calledWidth, height);
				} else {
					Color lineColor = g.getColor();
					g.setColor(Color.WHITE);
					g.fillRect(x, y, calledWidth, height);
					g.setColor(lineColor);
					g.drawRect(x, y, calledWidth, height);
				}
				if (calledIsSelected(model, called)) {
					g.setColor(backupColor);
				}
				// The selectable rectangle equals the drawn box, so hit tests match what the user
				// sees.
				SelectableElement sElement = new SelectableElement(new Rectangle(x, y, calledWidth,
						height), called, SelectableElement.CALLED);
				selectableObjects.add(sElement);
			}
		}
		return selectableObjects;
	}

	/**
	 * A box counts as selected if it was picked itself, if its object was picked, or if its call
	 * row falls inside any selection that sequenceIsSelected checks.
	 */
	private static boolean calledIsSelected(SequenceDiagramModel model, Called called) {
		if (model.getSelectionModel().getSelectedCalled().contains(called)) {
			return true;
		}
		// The selected object set holds list positions, as drawTopObject checks with its loop
		// index, so getIndex() minus one is compared with it.
		if (model.getSelectionModel().getSelectedObjectIndex().contains(new Integer(
				called.getObject().getIndex() - 1))) {
			return true;
		}
		if (sequenceIsSelected(model, called.getCallSequence().getIndex())) {
			return true;
		}
		return false;
	}

	/**
	 * A row is highlighted if any of four selections covers it. It can lie between a selected
	 * sequence and its paired sequence, inside a selected activation's start..end, on an arrow
	 * that starts or ends at a selected object, or inside a selected loop's rows.
	 */
	private static boolean sequenceIsSelected(SequenceDiagramModel model, int index) {
		Set<Integer> selectedIndexes = model.getSelectionModel().getSelectedSequenceIndex();
		for (Integer selectedIndex : selectedIndexes) {
			// Selecting a call covers every row up to its pair. For example, a call at 4 paired
			// with a return at 9 highlights rows 4 through 9.
			int pareIndex = model.getSequence(selectedIndex.intValue()).getPareSequence().getIndex();
			if (index >= selectedIndex.intValue() && index <= pareIndex) {
				return true;
			}
		}
		// Rows inside a selected activation box, both ends included.
		Set<Called> calles = model.getSelectionModel().getSelectedCalled();
		for (Called called : calles) {
			if (called.getStart() <= index && called.getEnd() >= index) {
				return true;
			}
		}
		// For each selected object, the row counts if its sequence starts or ends at that object.
		Set<Integer> objects = model.getSelectionModel().getSelectedObjectIndex();
		for (Integer objectIndex : objects) {
			SequenceObject object = model.getObject(objectIndex.intValue());
			Sequence sequence = model.getSequence(index);
			if (sequence.getStart() == object || sequence.getEnd() == object) {
				return true;
			}
		}
		// Rows inside a selected loop frame, both ends included.
		Set<SequenceLoop> loops = model.getSelectionModel().getSelectedLoops();
		for (SequenceLoop loop : loops) {
			if (loop.getStart() <= index && loop.getEnd() >= index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * シーケンスを描画する
	 * 
	 * @param adjuster 横幅定数設定クラス
	 * @param g Graphicsオブジェクト
	 * @param startObjectIndex 開始オブジェクトindex
	 * @param endObjectIndex 終了オブジェクトindex
	 * @param startSequenceIndex 開始シーケンスindex
	 * @param endSequenceIndex 終了シーケンスindex
	 * @param xGap 描画位置調整
	 * @param yGap 描画位置調整
	 */
	private static List<SelectableElement> drawSequence(SequenceDiagramModel model,
			SequenceDiagramAdjuster adjuster, Graphics g, int startObjectIndex,
			int endObjectIndex, int startSequenceIndex, int endSequenceIndex, int xGap, int yGap) {
		int objectWidth = adjuster.getObjectWidth();
		int objectSpace = adjuster.getObjectSpace();
		int sequenceSpace = adjuster.getSequenceSpace();
		int calledWidth = adjuster.getCalledWidth();
		int fineAdjustment = adjuster.getArrowPointSize();

		// y is advanced by one row before each draw, so sequence i sits at baseY + (i + 1) *
		// sequenceSpace. That is one row below its activation box's top.
		int y = sequenceSpace * startSequenceIndex + yGap + adjuster.getMargin().top;
		int half = objectWidth / 2;
		int charHeight = g.getFontMetrics().getHeight();

		List<SelectableElement> selectables = new LinkedList<SelectableElement>();

		for (int i = startSequenceIndex; i <= endSequenceIndex; i++) {
			Sequence sequence = model.getSequence(i);
			y += sequenceSpace;

			if (sequence.getType() == Sequence.CALL) {
				//CALL線の色
				boolean isSelected = sequenceIsSelected(model, i);
				SelectableElement lineElement = null;
				SelectableElement sElement = null;
				Color backupColor = g.getColor();
				if (isSelected) {
					g.setColor(Color.BLUE);
				}
				// Label format is "callIndex: method(ArgTypes)". For example, index 3, method run
				// and args [int, String] give "3: run(int,String)", and a branch becomes "? 3:
				// run(int,String)".
				StringBuffer buffer = new StringBuffer();
				buffer.append(sequence.getNode().getCallIndex() + ": "
						+ sequence.getNode().getMethodName() + "(");
				String[] args = sequence.getNode().getSimpleArgmentTypeNames();
				if (args != null) {
					int j;
					for (j = 0; j < args.length; j++) {
						buffer.append(args[j] + ",");
					}
					if (j > 0) {
						buffer.deleteCharAt(buffer.length() - 1);
					}
				}
				buffer.append(")");
				// Inserted at the front after the text is built, so the mark comes before the call
				// index.
				if (sequence.isBranch()) {
					buffer.insert(0, BRANCH_MARK);
				}
				String text = buffer.toString();
				int textWidth = g.getFontMetrics().stringWidth(text);

				// Different start and end objects get a horizontal arrow. A call to the same
				// object falls to the else branch and is drawn as a self-loop.
				if (sequence.getStart() != sequence.getEnd()) {
					int x1 = adjuster.getMargin().left + sequence.getStartIndex()
							* (objectWidth + objectSpace) + half + xGap;
					int x2 = adjuster.getMargin().left + sequence.getEndIndex()
							* (objectWidth + objectSpace) + half + xGap;

					// A right-to-left call adds one extra half-width to x2, so its tip touches the
					// right edge of the target box instead of the left.
					if (x1 > x2) {
						x1 += sequence.getStartLevel() * adjuster.getCalledWidth() / 2;
						x2 += (sequence.getEndLevel() + 1) * adjuster.getCalledWidth() / 2;
						g.drawLine(x1, y, x2, y);
						// fillPolygon uses only the first three points, giving a filled triangle
						// with its tip at x2 pointing left. The label sits just right of the tip.
						g.fillPolygon(new int[] { x2, x2 + fineAdjustment, x2 + fineAdjustment, x2 },
								new int[] { y, y - fineAdjustment, y + fineAdjustment, y }, 3);
						g.drawString(text, x2 + fineAdjustment, y - fineAdjustment);
						lineElement = new SelectableElement(new Rectangle(x2, y - fineAdjustment,
								x1 - x2, fineAdjustment * 2), sequence, 1);
						sElement = new SelectableElement(new Rectangle(x2 + fineAdjustment, y
								- fineAdjustment - charHeight, textWidth, charHeight), sequence,
								SelectableElement.SEQUENCE_STRING);
					} else {
						// A left-to-right arrow ends at the left edge of the target box at its
						// level. Its label is right-aligned to end just before the arrowhead.
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						g.drawLine(x1, y, x2, y);
						g.fillPolygon(
								new int[] { x2, x2 - fineAdjustment, x2 - fineAdjustment, x2 },
								new int[] { y, y + fineAdjustment, y - fineAdjustment, y }, 3);
						// A label that would start left of 0 while its tip is on screen is moved
						// to the left margin.
						int stringX = x2 - fineAdjustment - textWidth;
						if (stringX < 0 && x2 > 0) {
							stringX = adjuster.getMargin().left;
						}
						g.drawString(text, stringX, y - fineAdjustment);
						lineElement = new SelectableElement(new Rectangle(x1, y - fineAdjustment,
								x2 - x1, fineAdjustment * 2), sequence, 1);
						sElement = new SelectableElement(new Rectangle(x2 - fineAdjustment
								- textWidth, y - fineAdjustment - charHeight, textWidth, charHeight),
								sequence, SelectableElement.SEQUENCE_STRING);
					}

					//branchのcalledは'BRANCH'として描画する
					if (sequence.isBranch()) {
						// Marks a branch with a bent line that leaves x1, goes out a third of a
						// column pitch, runs down, and returns to x1 at the paired row. For
						// example, pair row 6 from row 3 with row height 30 gives 90 pixels split
						// into thirds of 30.
						int pareIndex = sequence.getPareSequence().getIndex();
						int branchSpace = (pareIndex - i) * adjuster.getSequenceSpace();
						int threeDivisionSpace = branchSpace / 3;
						int rightSpace = (objectWidth + objectSpace) / 3;
						g.drawLine(x1, y, x1 + rightSpace, y + threeDivisionSpace);
						g.drawLine(x1 + rightSpace, y + threeDivisionSpace, x1 + rightSpace, y
								+ threeDivisionSpace * 2);
						g.drawLine(x1 + rightSpace, y + threeDivisionSpace * 2, x1, y + branchSpace);
					}
				} else {
					// Self-call: the line goes right fineAdjustment half-widths, down past the
					// row, then back left to the nested box, ending in an open arrowhead.
					int x = adjuster.getMargin().left
							+ sequence.getStartIndex() * (objectWidth + objectSpace) + half + xGap;
					x += sequence.getStartLevel() * calledWidth / 2;

					// The loop starts a third of a row above the arrow row so it clears the label
					// drawn above it.
					g.drawLine(x, y - sequenceSpace / 3, x + fineAdjustment * calledWidth / 2, y
							- sequenceSpace / 3);
					g.drawLine(x + fineAdjustment * calledWidth / 2, y - sequenceSpace / 3, x
							+ fineAdjustment * calledWidth / 2, y + fineAdjustment);
					g.drawLine(x + fineAdjustment * calledWidth / 2, y + fineAdjustment, x
							+ calledWidth / 2, y + fineAdjustment);

					//arrow
					g.drawLine(x + calledWidth / 2 + fineAdjustment, y + fineAdjustment * 2, x
							+ calledWidth / 2, y + fineAdjustment);
					g.drawLine(x + calledWidth / 2 + fineAdjustment, y, x + calledWidth / 2, y
							+ fineAdjustment);
					g.drawString(text, x + fineAdjustment * 2, y - sequenceSpace / 3 - fineAdjustment);
					lineElement = new SelectableElement(new Rectangle(x, y - sequenceSpace / 3,
							3 * calledWidth / 2, sequenceSpace / 3 + fineAdjustment), sequence,
							1);
					sElement = new SelectableElement(new Rectangle(x + fineAdjustment * 2, y
							- sequenceSpace / 3 - fineAdjustment - charHeight, textWidth,
							charHeight), sequence, SelectableElement.SEQUENCE_STRING);
				}
				if (lineElement != null && sElement != null) {
					selectables.add(lineElement);
					selectables.add(sElement);
				}
				if (isSelected) {
					g.setColor(backupColor);
				}
			} else if (sequence.getType() == Sequence.RETURN) {
				//Return
				boolean isSelectedPare = sequenceIsSelected(model, sequence.getPareSequence()
						.getIndex());
				// Returns are coloured by whether their paired call is selected. Only returns
				// between different objects are drawn, as a dotted line with an open two-stroke
				// arrowhead.
				if (sequence.getStart() != sequence.getEnd()) {
					Color backupColor = g.getColor();
					if (isSelectedPare) {
						g.setColor(Color.BLUE);
					}
					int x1 = adjuster.getMargin().left + sequence.getStartIndex()
							* (objectWidth + objectSpace) + half + xGap;
					int x2 = adjuster.getMargin().left + sequence.getEndIndex()
							* (objectWidth + objectSpace) + half + xGap;

					// Right to left, the start is shifted by one less level than the caller's, so
					// the line leaves from the left edge of the returning box.
					if (x1 > x2) {
						x1 += (sequence.getStartLevel() - 1) * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;

						drawDottedLine(g, x1, y, x2, y, adjuster.getDottedLineSize() / 2,
								adjuster.getDottedLineSize());
						//returnはCallとグラフィックが違う
						g.drawLine(x2 + fineAdjustment, y + fineAdjustment, x2, y);
						g.drawLine(x2 + fineAdjustment, y - fineAdjustment, x2, y);
						g.drawString(sequence.getNode().getReturnTypeName(), x2 + 10, y - 5);
					} else {
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;

						drawDottedLine(g, x1, y, x2, y, adjuster.getDottedLineSize() / 2,
								adjuster.getDottedLineSize());

						//returnはCallとグラフィックが違う
						g.drawLine(x2 - fineAdjustment, y + fineAdjustment, x2, y);
						g.drawLine(x2 - fineAdjustment, y - fineAdjustment, x2, y);
						g.drawString(sequence.getNode().getReturnTypeName(), x2 - fineAdjustment
								* 2
								- g.getFontMetrics().stringWidth(sequence.getNode().getReturnTypeName()),
								y - fineAdjustment);
					}
					if (isSelectedPare) {
						g.setColor(backupColor);
					}
				}
			} else if (sequence.getType() == Sequence.RETURN_EXCEPTION) {
				//Throw
				boolean isSelectedPare = sequenceIsSelected(model, sequence.getPareSequence()
						.getIndex());
				// Same geometry as a return, but labelled with the exception name instead of the
				// return type.
				if (sequence.getStart() != sequence.getEnd()) {
					Color backupColor = g.getColor();
					if (isSelectedPare) {
						g.setColor(Color.BLUE);
					}
					int x1 = adjuster.getMargin().left + sequence.getStartIndex()
							* (objectWidth + objectSpace) + half + xGap;
					int x2 = adjuster.getMargin().left + sequence.getEndIndex()
							* (objectWidth + objectSpace) + half + xGap;

					if (x1 > x2) {
						x1 += (sequence.getStartLevel() - 1) * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;

						drawDottedLine(g, x1, y, x2, y, adjuster.getDottedLineSize() / 2,
								adjuster.getDottedLineSize());
						//returnはCallとグラフィックが違う
						g.drawLine(x2 + fineAdjustment, y + fineAdjustment, x2, y);
						g.drawLine(x2 + fineAdjustment, y - fineAdjustment, x2, y);
						g.drawString(sequence.getNode().getExceptionName(), x2 + 10, y - 5);
					} else {
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						drawDottedLine(g, x1, y, x2, y, adjuster.getDottedLineSize() / 2,
								adjuster.getDottedLineSize());

						//returnはCallとグラフィックが違う
						g.drawLine(x2 - fineAdjustment, y + fineAdjustment, x2, y);
						g.drawLine(x2 - fineAdjustment, y - fineAdjustment, x2, y);
						g.drawString(sequence.getNode().getExceptionName(), x2 - fineAdjustment
								* 2
								- g.getFontMetrics().stringWidth(sequence.getNode().getExceptionName()),
								y - fineAdjustment);
					}
					if (isSelectedPare) {
						g.setColor(backupColor);
					}
				}
			} else if (sequence.getType() == Sequence.BLOCK) {
				//Virtual Call
				int x = adjuster.getMargin().left + sequence.getStartIndex()
						* (objectWidth + objectSpace) + half + sequence.getStartLevel() * calledWidth
						/ 2 + xGap;
				// A block draws an arrow a quarter column pitch long into a box half a pitch wide
				// and 1.2 rows tall, with the method name centred in it. For example, pitch 100
				// gives a 25-pixel arrow, a 50-wide box and text centred at x + 50.
				int interval = objectWidth + objectSpace;
				g.drawLine(x, y, x + interval / 4, y);
				g.fillPolygon(new int[] { x + interval / 4, x + interval / 4 - fineAdjustment,
						x + interval / 4 - fineAdjustment, x }, new int[] { y, y + fineAdjustment,
						y - fineAdjustment, y }, 3);
				g.drawRect(x + interval / 4, y - sequenceSpace / 10, interval / 2,
						(int) (sequenceSpace * 1.2));
				String text = sequence.getNode().getMethodName();
				int stringWidth = g.getFontMetrics().stringWidth(text);
				g.drawString(text, x + interval / 4 + interval / 4 - stringWidth / 2, y
						+ sequenceSpace / 2 + g.getFontMetrics().getHeight() / 2);

			} else if (sequence.getType() == Sequence.RETURN_BLOCK) {
				//Virtual Return
				int interval = objectWidth + objectSpace;
				// The horizontal offset here comes from the end level, not the start level.
				int x = adjuster.getMargin().left
						+ sequence.getStartIndex() * (objectWidth + objectSpace) + half
						+ sequence.getEndLevel() * calledWidth / 2 + xGap;

				// A quarter-pitch line with an open arrowhead at x pointing left, with no label
				// and no selectable element.
				g.drawLine(x, y, x + interval / 4, y);
				g.drawLine(x, y, x + fineAdjustment, y - fineAdjustment);
				g.drawLine(x, y, x + fineAdjustment, y + fineAdjustment);
			}
		}
		return selectables;
	}

	/**
	 * Draws from (x1, y1) to (x2, y2) as dashes of about length pixels separated by gaps of about
	 * space pixels, measured along the line. The last dash is clipped to the end point.
	 */
	private static void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2, int length,
			int space) {
		int moveX = 0;
		int moveY = 0;
		int drawXStep;
		int drawYStep;
		int spaceXStep;
		int spaceYStep;
		int xOneStep;
		int yOneStep;
		int positionX;
		int positionY;
		double rate;
		// rate is the slope. Dividing a length by sqrt(1 + rate²) gives its x part, and rate times
		// that gives its y part. A vertical line (lengthX 0) steps only in y.
		int lengthX = Math.abs(x2 - x1);
		int lengthY = Math.abs(y2 - y1);
		if (lengthX != 0) {
			rate = (double) lengthY / lengthX;
			drawXStep = (int) (length / Math.sqrt(1 + rate * rate));
			drawYStep = (int) (rate * drawXStep);
			spaceXStep = (int) (space / Math.sqrt(1 + rate * rate));
			spaceYStep = (int) (rate * spaceXStep);
		} else {
			drawXStep = 0;
			drawYStep = length;
			spaceXStep = 0;
			spaceYStep = space;
		}
		// Steps are worked out as positive amounts and then flipped to point from the first point
		// toward the second.
		if (x2 < x1) {
			drawXStep = -drawXStep;
			spaceXStep = -spaceXStep;
		}
		if (y2 < y1) {
			drawYStep = -drawYStep;
			spaceYStep = -spaceYStep;
		}
		int nextXEnd;
		int nextYEnd;
		// Distance covered per dash plus gap on each axis, used to tell when the next step would
		// go past the end.
		xOneStep = Math.abs(drawXStep + spaceXStep);
		yOneStep = Math.abs(drawYStep + spaceYStep);

		positionX = x1;
		positionY = y1;
		// For example, (0,0) to (20,0) with length 3 and space 6 draws 0–3, 9–12, then 18–20,
		// because 18 + 9 passes 20 and that dash is clipped to x2.
		while (moveX < lengthX || moveY < lengthY) {
			if (moveX + xOneStep > lengthX) {
				nextXEnd = x2;
			} else {
				nextXEnd = positionX + drawXStep;
			}
			if (moveY + yOneStep > lengthY) {
				nextYEnd = y2;
			} else {
				nextYEnd = positionY + drawYStep;
			}
			g.drawLine(positionX, positionY, nextXEnd, nextYEnd);
			positionX += (drawXStep + spaceXStep);
			positionY += (drawYStep + spaceYStep);
			moveX += Math.abs(drawXStep + spaceXStep);
			moveY += Math.abs(drawYStep + spaceYStep);
		}
	}

	/**
	 * Fill colour for selected object headers in drawTopObject and selected loop frames in
	 * drawLoop.
	 */
	private static Color selectionColor = new Color(0xcc, 0xcc, 0xff);

	/**
	 * ループを描画する
	 * 
	 * @param adjuster 横幅定数設定クラス
	 * @param g Graphicsオブジェクト
	 * @param startObjectIndex 開始オブジェクトindex
	 * @param endObjectIndex 終了オブジェクトindex
	 * @param startSequenceIndex 開始シーケンスindex
	 * @param endSequenceIndex 終了シーケンスindex
	 * @param xGap 描画位置調整
	 * @param yGap 描画位置調整
	 */
	private static List<SelectableElement> drawLoop(SequenceDiagramModel model,
			SequenceDiagramAdjuster adjuster, Graphics g, int startObjectIndex,
			int endObjectIndex, int startSequenceIndex, int endSequenceIndex, int xGap, int yGap) {
		// Each loop frame is a three-sided bracket, open on the right. It sits left of its owner's
		// lifeline, spans the rows of the loop, and is labelled with its iteration numbers.
		List<SelectableElement> selectables = new LinkedList<SelectableElement>();
		int fineAdjustment = adjuster.getArrowPointSize();
		int gap = fineAdjustment;
		int fontHeight = g.getFontMetrics().getHeight();

		int maxLoopDepth = model.getMaxLoopDepth();
		int objectSpace = adjuster.getObjectSpace();
		// Loops wholly above or below the visible rows are skipped.
		for (int i = model.getLoopNum() - 1; i >= 0; i--) {
			SequenceLoop loop = model.getLoop(i);
			if (loop.getStart() > endSequenceIndex || loop.getEnd() < startSequenceIndex) {
				continue;
			}
			// A loop with no parent object is placed at index 0, the column just left of the first
			// object.
			SequenceObject object = loop.getParentObject();
			int oIndex;
			if (object == null) {
				oIndex = 0;
			} else {
				oIndex = object.getIndex();
			}

			// Checked against getIndex(), which here positions the frame at the column where
			// object i is drawn.
			if (oIndex < startObjectIndex || oIndex - 1 > endObjectIndex) {
				continue;
			}
			// x1 starts half an object space left of the owner's column and x2 stops just left of
			// its activation boxes at level 0.
			int x1 = adjuster.getMargin().left + oIndex * (adjuster.getObjectWidth() + objectSpace)
					- objectSpace / 2 + xGap;
			int x2 = adjuster.getMargin().left + oIndex * (adjuster.getObjectWidth() + objectSpace)
					+ adjuster.getObjectWidth() / 2 - adjuster.getCalledWidth() / 2 + xGap;

			// Deeper loops move their left side right by a share of the width. For example, x1
			// 100, x2 150, max depth 1 and depth 1 give x1 = 100 + 1 * 50 / 2 = 125.
			x1 += loop.getDepth() * (x2 - x1) / (maxLoopDepth + 1);
			// Rows use the same (index + 1) * sequenceSpace as the arrows, so the frame lines up
			// with its first and last calls. It is padded by gap above and below.
			int y1 = (loop.getStart() + 1) * adjuster.getSequenceSpace() + yGap
					+ adjuster.getMargin().top;
			int y2 = (loop.getEnd() + 1) * adjuster.getSequenceSpace() + yGap
					+ adjuster.getMargin().top;

			LoopNode loopNode = loop.getNode();
			Color backupColor = g.getColor();
			// The selection fill is drawn before the outline so the frame lines stay visible on
			// top.
			if (model.getSelectionModel().getSelectedLoops().contains(loop)) {
				g.setColor(selectionColor);
				g.fillRect(x1, y1 - gap, x2 - x1, y2 - y1 + gap * 2);
			}
			// The outline colour shows the loop node's kind. For any other kind the current colour
			// is left as it is.
			if (loopNode instanceof SimpleLoopNode) {
				g.setColor(Color.BLACK);
			} else if (loopNode instanceof ObjectDifferenceLoopNode) {
				g.setColor(Color.BLUE);
			} else if (loopNode instanceof MethodMissingLoopNode) {
				g.setColor(Color.RED);
			}
			g.drawLine(x1, y1 - gap, x2, y1 - gap);
			g.drawLine(x1, y1 - gap, x1, y2 + gap);
			g.drawLine(x1, y2 + gap, x2, y2 + gap);
			int stringX = x1 + fineAdjustment / 2;
			int stringY = (y2 + y1 + fontHeight) / 2;
			// An unfolded loop shows "1". A folded one shows its first and last loop numbers as a
			// range, or a single number when only one is stored.
			if (!loopNode.isFold()) {
				g.drawString("1", stringX, stringY);
			} else {
				if (loopNode.getLoopNums().size() > 1) {
					g.drawString(loopNode.getLoopNum(0) + "-"
							+ loopNode.getLoopNum(loopNode.getLoopNums().size() - 1), stringX,
							stringY);
				} else {
					g.drawString(loopNode.getLoopNum(0) + "", stringX, stringY);
				}
			}
			// The selectable rectangle matches the padded frame, including the gap above and
			// below.
			SelectableElement element = new SelectableElement(new Rectangle(x1, y1 - gap, x2 - x1,
					y2 - y1 + gap * 2), loop, SelectableElement.LOOP);
			selectables.add(element);
			g.setColor(backupColor);
		}
		return selectables;
	}

}
