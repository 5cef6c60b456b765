/*
 * Renders a sequence diagram model onto an SWT graphics context and turns mouse clicks back into
 * selections and edits of the call tree. drawDiagram works out which object and sequence indices
 * fall inside the view rectangle. It then draws lifelines and activation bars, loop frames and
 * message arrows in that order, and records each drawn shape as a SelectableElement hit box in the
 * shared selectables field. selectElement and processDoubleClick hit-test those boxes, so they
 * only see what the most recent drawDiagram call painted. The selection model decides the blue
 * highlighting while drawing and is replaced each time the model reports it is changing. The fixed
 * object header strip and the scaled-down overview are drawn by separate public methods that use
 * the same adjuster geometry.
 */
package bralazo.viewer;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.calltree.SimpleLoopNode;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.diagram.sequencediagram.Called;
import bralazo.diagram.sequencediagram.ISequenceElement;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceBlock;
import bralazo.diagram.sequencediagram.SequenceDiagramAdjuster;
import bralazo.diagram.sequencediagram.SequenceLoop;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.diagram.sequencediagram.SequenceSelectionModel;
import bralazo.diagram.sequencediagram.gui.SelectableElement;
import bralazo.viewer.filter.FilterFactory;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Draw sequence diagram
 */
public class SequenceDiagramDrawer implements ModelChangeListener {
	// overview drawed rate (many times).
	private static final int xOverviewRate = 3;
	/**
	 * With xOverviewRate, sets the overview scale: each object column becomes 3 overview pixels
	 * wide and each sequence row 2 pixels tall. computeOverviewSize, drawSequenceOverview,
	 * translateDiagramCoordinatesToMap and getPositionFromOverview all scale by this pair.
	 */
	private static final int yOverviewRate = 2;
	/**
	 * Padding that drawLineLabel keeps between a message label and the end of its arrow, or the
	 * window edge.
	 */
	private static final Insets MARGIN = new Insets(5, 5, 5, 5);

	private SequenceDiagramModel model;
	private SequenceDiagramAdjuster adjuster;
	private SequenceSelectionModel selectionModel;
	/**
	 * Hit boxes from the most recent drawDiagram call. It is rebuilt from empty on every call, so
	 * clicks are resolved only against what was last painted.
	 */
	private SelectableItems selectables;
	/**
	 * Registered as the selection listener on every selection model this class creates, both in
	 * the constructor and in changing.
	 */
	private ViewUpdater updater;
	
	/**
	 * System colour ids passed to Display.getSystemColor: gray fills selected object headers, and
	 * white restores the background after each temporary fill.
	 */
	private static final int SELECTION_COLOR = SWT.COLOR_GRAY;
	private static final int BACKGROUND_COLOR = SWT.COLOR_WHITE;
	
	private static final int OBJECT_TEXT_SIDE_MARGIN = 3;
	/**
	 * Prefix placed before the object count label when not every object ID label fits in the
	 * header.
	 */
	private static final String OBJECTS_OMITTED = "... "; 

	/**
	 * A null model is accepted here; computeDiagramSize, computeOverviewSize and the draw methods
	 * check for it and return early.
	 */
	public SequenceDiagramDrawer(SequenceDiagramModel model, ViewUpdater updater) {
		this.model = model;
		this.adjuster = new SequenceDiagramAdjuster();
		this.selectionModel = new SequenceSelectionModel();
		this.selectables = new SelectableItems();
		if(this.model != null){
			this.model.addModelChangeListener(this);
		}
		this.updater = updater;
		this.selectionModel.addSelectionListener(updater);  // be listener
		// The draw methods create a fresh font from adjuster.getFontSize() on each call, so this
		// size applies to every later paint.
		adjuster.setFontSize(9);
	}

	/**
	 * Compute the diagram size.
	 * @return diagram size.
	 */
	public Point computeDiagramSize(){
		// (-1,-1) tells the caller there is no model to size.
		if (model == null){
			return new Point(-1,-1);
		}
		// Both counts are read while holding the model's monitor.
		synchronized(model){
			int objectNum = model.getObjectNum();
			int sequenceNum = model.getSequenceNum();
			
			int objectsSpace = adjuster.getObjectSpace();
			// One extra column is added because column 0 stays empty and object i is drawn in
			// column i+1 (see getObjectPosition). Example: 4 objects, width 100, space 20 and side
			// margins 5 give 5 * 120 + 10 = 610.
			int x = (objectNum + 1) * (adjuster.getObjectWidth() + objectsSpace)
				+ adjuster.getMargin().left + adjuster.getMargin().right;
			// One extra row is added because drawSequence draws sequence i on row i+1. Only the
			// bottom margin is added here.
			int y = (sequenceNum + 1) * adjuster.getSequenceSpace()
				+ adjuster.getMargin().bottom;

			return new Point(x, y);
		}
	}
	
	/**
	 * Compute the overview size.
	 * @return overview size.
	 */
	public Point computeOverviewSize(){
		if (model == null){
			return new Point(-1,-1);
		}
		// One pixel block per rate unit, e.g. 10 objects and 50 sequences give a 30 x 100
		// overview.
		return new Point(xOverviewRate * model.getObjectNum(),
						yOverviewRate * model.getSequenceNum());
	}
	
	/**
	 * Draw object name in the top of SDC. (fixed)
	 * @param display
	 * @param gc
	 * @param viewRange in view
	 * @param drawingTop top of the diagram area
	 */
	public void drawTopObject(Display display, GC gc, Rectangle viewRange, int drawingTop){
		if (model == null || adjuster == null || gc == null || viewRange == null){
			return ;
		}
		
		// The font is created per call and disposed at the end of the method, because SWT fonts
		// hold native resources.
		Font font = new Font(display, "", (int)adjuster.getFontSize(), SWT.NORMAL);
		gc.setFont(font);
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));

		int objectsSpace = adjuster.getObjectSpace();
		int objectWidth = adjuster.getObjectWidth();
		// Dividing by the column pitch gives a column number, and subtracting 1 turns it into an
		// object index because column 0 is empty. Example: view x 245, left margin 5, pitch 120
		// gives 240 / 120 - 1 = 1. The end index gets one extra column so a partly visible header
		// on the right is still drawn.
		int startObjectIndex = (viewRange.x - adjuster.getMargin().left) / (objectWidth + objectsSpace) - 1;
		int endObjectIndex = (viewRange.x + viewRange.width - adjuster.getMargin().left) / (objectWidth + objectsSpace) + 1;
		
		// Both ends are clamped to the object list, so a view past the last column draws nothing
		// extra.
		if(startObjectIndex < 0) startObjectIndex = 0;
		if(endObjectIndex >= model.getObjectList().size()) endObjectIndex = model.getObjectNum() - 1;

		int fontHeight = gc.getFontMetrics().getHeight();
		Set<Integer> selectedSet = getSelectionModel().getSelectedObjectIndex();
		// Top sequence row of the view. A header is drawn only for objects whose isVisible accepts
		// this row, and selectObject uses the same rule.
		int topEventIndex = drawingTop / adjuster.getSequenceSpace() - 1;
		// The header box stretches to the full view height less the margins, but is never shorter
		// than adjuster.getObjectHeight().
		int objectHeight = Math.max(viewRange.height - adjuster.getMargin().bottom - adjuster.getMargin().top, adjuster.getObjectHeight());

		// The text area is inset by the side margin on both sides. Text starts at twice the top
		// margin, one margin inside the box.
		int textAreaWidth = adjuster.getObjectWidth() - OBJECT_TEXT_SIDE_MARGIN * 2;
		int textAreaHeight = objectHeight - adjuster.getMargin().top - adjuster.getMargin().bottom;
		int textY = adjuster.getMargin().top * 2;
		
		for(int i = startObjectIndex; i <= endObjectIndex; i++){ // draw every object
			SequenceObject object = model.getObject(i);
			int x = this.getObjectPosition(i) - viewRange.x;
			Rectangle clipRect = new Rectangle(x, textY, textAreaWidth, textAreaHeight);
			if(object.isVisible(topEventIndex)){
				// A selected object gets its gray fill before the outline is drawn. The background
				// is then set back to white so later fills are not gray.
				if(selectedSet.contains(new Integer(i))){
					gc.setBackground(display.getSystemColor(SELECTION_COLOR));
					gc.fillRectangle(x, adjuster.getMargin().top, adjuster.getObjectWidth(), objectHeight);
					gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
				}
				gc.drawRectangle(x, adjuster.getMargin().top, adjuster.getObjectWidth(), objectHeight);
				
				// Clipping keeps wrapped names and ID labels inside the header box. It is cleared
				// again after the text so later drawing is not clipped.
				gc.setClipping(clipRect);
				// Package Name
				String packageName = object.getNameSpace();
				// drawClassName returns the number of lines it used. The class name and the IDs
				// start that many font heights lower.
				int line = drawClassName(display, gc, packageName + ":",
						x + OBJECT_TEXT_SIDE_MARGIN, textY, 
						clipRect);
				// Class Name
				String className = object.getClassName();
				line += drawClassName(display, gc, className,
						x + OBJECT_TEXT_SIDE_MARGIN, textY + fontHeight * line, 
						clipRect);
				// Object IDs
				int lines = textAreaHeight / fontHeight - line;
				drawObjectIdString(gc, 
					object.getObjectCountString(),
					object.getObjectIDLabels(),
					x + OBJECT_TEXT_SIDE_MARGIN,
					textY + fontHeight * line,
					clipRect,
					lines
				);
			
				gc.setClipping((Rectangle)null);
			}
		}
		font.dispose();
	}
	
	/**
	 * Draws text that wraps at word-like break points and returns the number of lines used. Text
	 * that fits takes one line. Otherwise a break is placed before each '.' and before each
	 * uppercase letter that follows a lowercase one. The pieces are drawn left to right and wrap
	 * when the next piece would pass the right edge. For example, "SequenceDiagramDrawer" splits
	 * into "Sequence", "Diagram" and "Drawer".
	 */
	private int drawClassName(Display display, GC gc, String text, int x, int y, Rectangle textareaRect){
		FontMetrics fm = gc.getFontMetrics();
		int textWidth = gc.textExtent(text).x;
		if(textWidth <= textareaRect.width){
			gc.drawString(text, x, y, true);
			return 1;
		}else{
			// try to cut out texts
			List<Integer> cutIndex = new ArrayList<Integer>();
			for(int i = 1; i < text.length(); i++){
				// Because && binds tighter than ||, a dot always breaks, and an uppercase letter
				// breaks only when a lowercase letter comes before it. The dot then starts the
				// next piece, e.g. "a.b:" splits into "a" and ".b:".
				if(text.charAt(i) == '.' ||
					(Character.isUpperCase(text.charAt(i))) && Character.isLowerCase(text.charAt(i-1))){

					cutIndex.add(i);
				}
			}
			// add dummy
			cutIndex.add(new Integer(text.length()));

			int start, i, textX, textY, line;
			for(start = 0, i = 0, textX = x, textY = y, line = 1;
				i < cutIndex.size(); i++){

				int index = cutIndex.get(i);
				String subText = text.substring(start, index);
				int subtextWidth = gc.textExtent(subText).x;
				// A piece is never moved down while it would be the first on its line. A piece
				// wider than the area is therefore drawn overflowing, and the caller's clip cuts
				// it, instead of leaving an empty line.
				if(x != textX && textX + subtextWidth > x + textareaRect.width){
					// It exceeds rect. Go to next line.
					textX = x;
					textY += fm.getHeight();
					line++;
				}
				gc.drawString(subText, textX, textY, true);
				textX += subtextWidth;
				start = index;
			}
			return line;
		}
	}

	/**
	 * Draws the ID labels in three cases. A single label is drawn alone. With one line available,
	 * only "... " and the count are drawn. With more lines, labels are comma-separated and
	 * wrapped; if wrapping reaches the last available line, the omission marker and count go there
	 * and drawing stops. Otherwise the count label gets its own line after the IDs. With several
	 * labels and no lines available, nothing is drawn.
	 */
	private void drawObjectIdString(GC gc, String objectCountLabel, List<String> objectIDLabels, int x, int y,
		Rectangle textareaRect, int maxLines){

		int lineHeight = gc.getFontMetrics().getHeight();
		
		if(objectIDLabels.size() == 1){
			gc.drawString(objectIDLabels.get(0).toString(), x, y, true);
		}else if(maxLines == 1){
			String objCount = OBJECTS_OMITTED + objectCountLabel;
			gc.drawString(objCount, x, y, true);
		}else if(maxLines > 1){
			// drawing id strings
			int textX = x, textY = y, line = 0;
			boolean drawLast = true;
			for(Iterator<String> it = objectIDLabels.iterator(); it.hasNext();){
				String id = it.next().toString();
				// Every label except the last is followed by a comma and a space.
				if(it.hasNext()) id += ", ";
				int w = gc.textExtent(id).x;
				if(x != textX && textX + w > x + textareaRect.width){
					textX = x;
					textY += lineHeight;
					line++;
					if(line == maxLines - 1){
						String s = OBJECTS_OMITTED + objectCountLabel;
						gc.drawString(s, textX, textY, true);
						drawLast = false;
						break;
					}
				}
				gc.drawString(id, textX, textY, true);
				textX += w;
			}
			
 			if(drawLast){
				// Reaching this point means wrapping never hit the reserved last line, so one line
				// is still free below the IDs for the count label.
				assert(line < maxLines - 1);
				
				textX = x;
				textY += lineHeight;
				line++;
				gc.drawString(objectCountLabel, textX, textY, true);
			}
		}
	}

	/**
	 * Draws the visible part of the diagram and rebuilds the hit boxes. selectables is reset
	 * before the null checks, so a skipped paint leaves no stale hit boxes behind.
	 */
	public void drawDiagram(Display display, GC gc, Rectangle viewRange, Rectangle drawRange){
		selectables = new SelectableItems();
		if (model == null || adjuster == null
				|| viewRange == null || drawRange == null || gc == null){
			return ;
		}
		
		Font font = new Font(display, "", (int)adjuster.getFontSize(), SWT.NORMAL);
		gc.setFont(font);
 
		int objectSpace = adjuster.getObjectSpace();
		int objectWidth = adjuster.getObjectWidth();
		int sequenceSpace = adjuster.getSequenceSpace();
		
		// Object i sits at left margin + (i+1) * pitch. Subtracting one object gap before dividing
		// gives the first object whose column reaches the view. Example: view x 245, margin 5, gap
		// 20, pitch 120 gives 220 / 120 = 1. The result is clamped to [0, objectNum].
		int xStartIndex = (viewRange.x - adjuster.getMargin().left - objectSpace) 
			/ (objectWidth + objectSpace);
		if(xStartIndex < 0) xStartIndex = 0;
		else if(xStartIndex >= model.getObjectNum()) xStartIndex = model.getObjectNum();
		// Last object whose column begins inside the view, clamped to the last object.
		int xEndIndex = (viewRange.x + viewRange.width - adjuster.getMargin().left)
			/ (objectWidth + objectSpace) - 1;
		if(xEndIndex >= model.getObjectNum()) xEndIndex = model.getObjectNum() - 1;
		// The start row is one row above the first visible row, so an arrow lying on the boundary
		// is still drawn. The end adds the visible row count to the start. Example: view y 300,
		// height 200, top margin 5, row space 20 gives start 13 and end 24 + 13 = 37 before
		// clamping.
		int yStartIndex = (viewRange.y - adjuster.getMargin().top)
			/ sequenceSpace - 1;
		if(yStartIndex < 0) yStartIndex = 0;
		else if(yStartIndex >= model.getSequenceNum()) yStartIndex = model.getSequenceNum();
		int yEndIndex = (viewRange.y + viewRange.height - adjuster.getMargin().top)
			/ sequenceSpace + yStartIndex;
		if(yEndIndex >= model.getSequenceNum()) yEndIndex = model.getSequenceNum() - 1;

		// Offsets that move diagram coordinates onto the drawing surface. They are zero when
		// drawRange and viewRange share an origin.
		int xGap = drawRange.x - viewRange.x;
		int yGap = drawRange.y - viewRange.y;
		// Painting order is lifelines and bars first, loop frames over them, and message arrows on
		// top. Hit boxes are added in the same order.
		selectables.addItems(drawObjectLine(display, gc, xStartIndex, xEndIndex, 
				yStartIndex, yEndIndex, xGap, yGap));
		
		selectables.addItems(drawLoop(display, gc, xStartIndex, xEndIndex, 
				yStartIndex, yEndIndex, xGap, yGap));
		
		selectables.addItems(drawSequence(display, gc, xStartIndex, xEndIndex, 
				yStartIndex, yEndIndex, xGap, yGap, drawRange.width));
		font.dispose();
	}
	
	/**
	 * Draws each object's lifeline over the given rows, dashed above its made row and solid from
	 * the made row to its last used row. It also draws the activation bars (Called) that overlap
	 * the rows, and returns a hit box for each bar drawn.
	 */
	private List<SelectableElement> drawObjectLine(Display display ,GC gc, int startObjectIndex, int endObjectIndex, 
			int startSequenceIndex, int endSequenceIndex, int xGap, int yGap){
		// The row range is extended by two rows so lifelines continue past the last drawn row.
		endSequenceIndex = endSequenceIndex + 2;
		// extend drawed by calls.
		
		int objectSpace = adjuster.getObjectSpace();
		int objectWidth = adjuster.getObjectWidth();
		int sequenceSpace = adjuster.getSequenceSpace();
		int calledWidth = adjuster.getCalledWidth();
		
		int leftX = adjuster.getMargin().left + startObjectIndex
			* (objectWidth + objectSpace) + xGap;
		int baseY = yGap + adjuster.getMargin().top;

		List<SelectableElement> selectableObjects = new LinkedList<SelectableElement>();
		
		for(int i = startObjectIndex; i <= endObjectIndex; i ++){
			// draw objects
			SequenceObject object = model.getObject(i);
			// leftX is advanced before drawing, so object i lands in column i+1, matching
			// getObjectPosition.
			leftX += objectWidth + objectSpace;
			int madeIndex = object.getMadeIndex();
			int lastUsedIndex = object.getLastUsedIndex();
			// draw vertical line of an object
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));

            // The dashed part runs from the top of the range down to the made row. If the object
            // is made below the range, it runs only to the range end.
            if (startSequenceIndex < madeIndex){
                if (endSequenceIndex < madeIndex){
                    drawDottedLine(display, gc, leftX + objectWidth / 2, 
                            sequenceSpace * startSequenceIndex + baseY,
                            leftX + objectWidth / 2,  
                            sequenceSpace * endSequenceIndex + baseY,
                            adjuster.getDottedLineSize()/2,
                            adjuster.getDottedLineSize());
                }else{
                    drawDottedLine(display, gc, leftX + objectWidth / 2, 
                            sequenceSpace * startSequenceIndex + baseY,
                            leftX + objectWidth / 2,  
                            sequenceSpace * madeIndex + baseY,
                            adjuster.getDottedLineSize()/2,
                            adjuster.getDottedLineSize());
                }
            }
			
			// The solid part covers the overlap of the visible range with [made row, last used
			// row]. The four branches choose whichever bound is inner at each end.
			if(startSequenceIndex < lastUsedIndex){
				if (endSequenceIndex > madeIndex){
					if (startSequenceIndex < madeIndex && endSequenceIndex < lastUsedIndex){
						gc.drawLine(leftX + objectWidth / 2, 
							sequenceSpace * madeIndex + baseY,
							leftX + objectWidth / 2,
							sequenceSpace * endSequenceIndex + baseY);
					}else if (startSequenceIndex < madeIndex && endSequenceIndex >= lastUsedIndex){
						gc.drawLine(leftX + objectWidth / 2, 
							sequenceSpace * madeIndex + baseY,
							leftX + objectWidth / 2,
							sequenceSpace * lastUsedIndex + baseY);
					}else if (startSequenceIndex >= madeIndex && endSequenceIndex < lastUsedIndex){
						gc.drawLine(leftX + objectWidth / 2,
							sequenceSpace * startSequenceIndex + baseY,
							leftX + objectWidth / 2,
							sequenceSpace * endSequenceIndex + baseY);
					}else {
						gc.drawLine(leftX + objectWidth / 2,
							sequenceSpace * startSequenceIndex + baseY,
							leftX + objectWidth / 2,
							sequenceSpace * lastUsedIndex + baseY);								
					}
				}
			}
			// draw calleds
			int x = leftX + objectWidth / 2 - calledWidth / 2;
			// Bars are walked from the highest index down, so lower-indexed bars are painted last
			// and overlap higher ones.
			for(int j = object.getCalledNum() - 1; j >= 0; j --) {
				Called called = object.getCalled(j);
				// Only bars whose [start, end] rows overlap the visible rows are drawn or made
				// selectable.
				if(called.getStart() <= endSequenceIndex && called.getEnd() >= startSequenceIndex) {
					int cx = x + calledWidth * called.getLevel() / 2;
					int cy = called.getStart() * sequenceSpace + baseY;
					int cw = calledWidth;
					// The height spans the start and end rows inclusive, e.g. rows 4 to 6 at row
					// space 20 give 60 px.
					int ch = (called.getEnd() - called.getStart() + 1) * sequenceSpace;
					
					setPenColor(display, gc, calledIsSelected(called));
					// Bars whose call node is marked behind are filled solid black with no
					// outline. A double-click toggles this flag in processDoubleClick.
					if(called.getCallSequence().getNode().isBehind()){
						gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
						gc.fillRectangle(cx, cy, cw, ch);
						gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
					}else{
						// A normal bar is filled with the current background and then outlined in
						// the pen colour, which is blue when calledIsSelected is true.
						gc.fillRectangle(cx, cy, cw, ch);
						gc.drawRectangle(cx, cy, cw, ch);
					}
					// element type 2: called
					SelectableElement sElement = new SelectableElement(
						new java.awt.Rectangle(cx, cy, cw, ch), called, SelectableElement.CALLED);
					selectableObjects.add(sElement);
				}
			}
		}
		return selectableObjects;
	}

    /**
     * check whether the called lines are selected
     * @param called
     * @return true if selected
     */
	private boolean calledIsSelected(Called called) {
	    if(selectionModel.getSelectedCalled().contains(called)){
	        return true;
	    }
	    if(selectionModel.getSelectedObjectIndex().contains(new Integer(called.getObject().getIndex() - 1))){
	        return true;
	    }
	    if(sequenceIsSelected(called.getCallSequence().getIndex())){
	        return true;
	    }
        return false;
    }
	
	/**
	 * A call sequence takes its selection state from its own index. Every other type looks at the
	 * sequence returned by getPareSequence. Indirect sequences are drawn 2 px wide with a
	 * dash-dot-dot pattern.
	 */
	private void setPen(Display display ,GC gc, Sequence sequence){
		if(sequence.getType() == Sequence.CALL)
			setPenColor(display, gc, sequenceIsSelected(sequence.getIndex()));
		else
			setPenColor(display, gc, sequenceIsSelected(sequence.getPareSequence().getIndex()));
		
		if(sequence.isIndirect()){
			gc.setLineWidth(2);
			gc.setLineStyle(SWT.LINE_DASHDOTDOT);
		}else{
			gc.setLineWidth(1);
			gc.setLineStyle(SWT.LINE_SOLID);
		}
	}
	/**
	 * Puts the pen back to 1 px solid after drawSequence, so later drawing does not inherit a
	 * dash-dot-dot style.
	 */
	private void resetPen(Display display, GC gc){
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);
	}

	/**
	 * @param display
	 * @param gc
	 * @param isSelected
	 */
	private void setPenColor(Display display, GC gc, boolean isSelected) {
		if(isSelected){
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
		}else {
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		}
	}

	/**
	 * Draws each sequence row in the range and returns hit boxes for call messages only. y starts
	 * at the first row and is advanced before each sequence, so sequence i lies on the line of row
	 * i+1. Calls become solid arrows with filled heads, or a hook for self calls. Returns and
	 * exceptions become dashed arrows with open heads. Blocks and return blocks get their own
	 * markers.
	 */
	private List<SelectableElement> drawSequence(Display display, GC gc, int startObjectIndex, int endObjectIndex, 
			int startSequenceIndex, int endSequenceIndex, int xGap, int yGap, int windowWidth){
		int objectWidth = adjuster.getObjectWidth();
		int objectSpace = adjuster.getObjectSpace();
		int sequenceSpace = adjuster.getSequenceSpace();
		int calledWidth = adjuster.getCalledWidth();
		int fineAdjustment = adjuster.getArrowPointSize();
		
		int y = sequenceSpace * startSequenceIndex + yGap + adjuster.getMargin().top;
		int half = objectWidth / 2;
		int lineHeight = gc.getFontMetrics().getHeight();
		
		List<SelectableElement> selectables = new LinkedList<SelectableElement>();
		
		for(int i = startSequenceIndex; i <= endSequenceIndex; i ++){
			Sequence sequence = model.getSequence(i);
			y += sequenceSpace;
			
			setPen(display ,gc, sequence);
			
			if(sequence.getType() == Sequence.CALL) { // Normal method call
				SelectableElement lineElement = null;
				SelectableElement sElement = null;
				String text = sequence.getCallLabel();
				int textWidth = gc.textExtent(text).x;
				
				// Different start and end objects give an arrow between two lifelines. The same
				// object on both ends is a self call, drawn as a hook.
				if(sequence.getStart() != sequence.getEnd()) {
					int x1 = adjuster.getMargin().left + sequence.getStartIndex()
						* (objectWidth + objectSpace) + half + xGap;
					int x2 = adjuster.getMargin().left + sequence.getEndIndex()
						* (objectWidth + objectSpace) + half + xGap;

                    // For a leftward message, the start is offset by the start level and the end
                    // by one level more, so the head touches the right edge of the target bar. For
                    // a rightward one the end uses its own level, reaching the bar's left edge.
                    // Example: bar width 10 and end level 1 give +10 px leftward and +5 px
                    // rightward.
                    if(x1 > x2){
						x1 += sequence.getStartLevel() * adjuster.getCalledWidth() / 2;
						x2 += (sequence.getEndLevel() + 1) * adjuster.getCalledWidth() / 2;
						
						gc.drawLine(x1, y, x2, y);
						// The arrowhead is filled in the current pen colour, then the background
						// is set back to white.
						gc.setBackground(gc.getForeground());
						gc.fillPolygon(new int[]{x2, y, 
							x2 + fineAdjustment, y - fineAdjustment,
						 	x2 + fineAdjustment, y + fineAdjustment,
							x2, y});
						gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
						
						// Leftward labels are aligned toward the left end of the arrow, rightward
						// ones toward the right end.
						int xpos = drawLineLabel(gc, x2, x1, 
								y - fineAdjustment - lineHeight, text, textWidth, false, windowWidth);
						
						// element type 1: sequence
						lineElement = new SelectableElement(
							new java.awt.Rectangle(x2, y - fineAdjustment,
								x1 - x2, fineAdjustment * 2),
							sequence, 1);
						sElement = new SelectableElement(
							new java.awt.Rectangle(xpos,	y - fineAdjustment - lineHeight,
								textWidth, lineHeight),
							sequence, SelectableElement.SEQUENCE_STRING);
					}else{
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						
						gc.drawLine(x1, y, x2, y);
						gc.setBackground(gc.getForeground());
						gc.fillPolygon(new int[]{x2, y, 
							x2 - fineAdjustment, y + fineAdjustment,
						 	x2 - fineAdjustment, y - fineAdjustment,
							x2, y});
						gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
						
						int xpos = drawLineLabel(gc, x1, x2,
								y - fineAdjustment - lineHeight, text, textWidth, true, windowWidth);
						lineElement = new SelectableElement(
							new java.awt.Rectangle(x1, y - fineAdjustment,
								x2 - x1, fineAdjustment * 2),
							sequence, 1);
						sElement = new SelectableElement(
							new java.awt.Rectangle(xpos,	y - fineAdjustment - lineHeight,
								textWidth, lineHeight),
							sequence, SelectableElement.SEQUENCE_STRING);
					}
					// Draws a bracket from the arrow's start down to the paired sequence's row:
					// out a third of a column, straight down, then back. Example: the pair 6 rows
					// below at row space 20 gives 120 px, split into 40 px thirds.
					if(sequence.isBranch()){
						// 枝分かれ処理
						int pareIndex = sequence.getPareSequence().getIndex();
						int branchSpace = (pareIndex - i) * adjuster.getSequenceSpace();
						int threeDivisionSpace = branchSpace / 3;
						int rightSpace = (objectWidth + objectSpace) / 3;
						
						gc.drawLine(x1, y, x1 + rightSpace, y + threeDivisionSpace);
						gc.drawLine(x1 + rightSpace, y + threeDivisionSpace, 
							x1 + rightSpace, y + threeDivisionSpace * 2);
						gc.drawLine(x1 + rightSpace, y + threeDivisionSpace * 2,
							x1, y + branchSpace);
					}
				}else{ // 自分自身の場合
					// A self call is drawn as a hook that leaves the bar to the right, drops below
					// the row line and comes back with a two-stroke arrowhead. Its label sits
					// above the hook.
					int x = adjuster.getMargin().left + sequence.getStartIndex()
						* (objectWidth + objectSpace) + half + xGap;
					x += sequence.getStartLevel() * calledWidth / 2; // Lodのレベルでタイミングを計算
					gc.drawLine(x, y - sequenceSpace / 3,
							x + fineAdjustment * calledWidth / 2, y - sequenceSpace / 3);
					gc.drawLine(x + fineAdjustment * calledWidth / 2, y - sequenceSpace / 3,
							x + fineAdjustment * calledWidth / 2, y + fineAdjustment);
					gc.drawLine(x + fineAdjustment * calledWidth / 2, y + fineAdjustment,
							x + calledWidth / 2, y + fineAdjustment);
					gc.drawLine(x + calledWidth / 2 + fineAdjustment, y + fineAdjustment * 2,
							x + calledWidth / 2, y + fineAdjustment);
					gc.drawLine(x + calledWidth / 2 + fineAdjustment, y,
							x + calledWidth / 2, y + fineAdjustment);
					gc.drawString(text, x + fineAdjustment * 2,
							y - sequenceSpace / 3 - fineAdjustment - lineHeight, true);	
					// The hit box covers 1.5 bar widths and the hook's height from a third of a
					// row above the line.
					lineElement = new SelectableElement(
						new java.awt.Rectangle(x, y - sequenceSpace / 3,
							3 * calledWidth / 2, sequenceSpace / 3 + fineAdjustment),
						sequence, 1);
					sElement = new SelectableElement(
						new java.awt.Rectangle(x + fineAdjustment * 2,
							y - sequenceSpace / 3 - fineAdjustment - lineHeight,
							textWidth, lineHeight),
						sequence, SelectableElement.SEQUENCE_STRING);
				}
				// Both boxes are set in either branch, so each call sequence adds a line box and a
				// label box.
				if(lineElement != null && sElement != null){
					selectables.add(lineElement);
					selectables.add(sElement);
				}
			}else if(sequence.getType() == Sequence.RETURN) { // return
				if(sequence.getStart() != sequence.getEnd()) {
					int x1 = adjuster.getMargin().left + sequence.getStartIndex()
						* (objectWidth + objectSpace) + half + xGap;
					int x2 = adjuster.getMargin().left + sequence.getEndIndex()
						* (objectWidth + objectSpace) + half + xGap;
					
					if(x1 > x2) {
						// A leftward return starts one level less than its start level and ends at
						// its end level. The label is the return type name, drawn like a call
						// label.
						x1 += (sequence.getStartLevel() - 1) * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;

						drawDottedLine(display, gc, x1, y, x2, y,
							adjuster.getDottedLineSize()/2,
							adjuster.getDottedLineSize());
						gc.drawLine(x2 + fineAdjustment, y + fineAdjustment, x2, y);
						gc.drawLine(x2 + fineAdjustment, y - fineAdjustment, x2, y);
						String label = sequence.getNode().getReturnTypeName();
						int width = gc.textExtent(label).x;
						drawLineLabel(gc, x2, x1,
							y - fineAdjustment - lineHeight, label, width, false, windowWidth);
					}else{
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						drawDottedLine(display, gc, x1, y, x2, y,
							adjuster.getDottedLineSize()/2,
							adjuster.getDottedLineSize());
						gc.drawLine(x2 - fineAdjustment, y + fineAdjustment, x2, y);
						gc.drawLine(x2 - fineAdjustment, y - fineAdjustment, x2, y);
						String label = sequence.getNode().getReturnTypeName();
						int width = gc.textExtent(label).x;
						drawLineLabel(gc, x1, x2, 
							y - fineAdjustment - lineHeight, label, width, true, windowWidth);
					}
				}
			}else if(sequence.getType() == Sequence.RETURN_EXCEPTION){ // exception
				if(sequence.getStart() != sequence.getEnd()) {
					int x1 = adjuster.getMargin().left + sequence.getStartIndex()
						* (objectWidth + objectSpace) + half + xGap;
					int x2 = adjuster.getMargin().left + sequence.getEndIndex()
						* (objectWidth + objectSpace) + half + xGap;
					
					if(x1 > x2) {
						// Exceptions are laid out exactly like returns, but the label is the
						// node's exception name.
						x1 += (sequence.getStartLevel() - 1) * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;

						drawDottedLine(display, gc, x1, y, x2, y,
							adjuster.getDottedLineSize()/2,
							adjuster.getDottedLineSize());
						gc.drawLine(x2 + fineAdjustment, y + fineAdjustment, x2, y);
						gc.drawLine(x2 + fineAdjustment, y - fineAdjustment, x2, y);
						String label = sequence.getNode().getExceptionName();
						int width = gc.textExtent(label).x;
						drawLineLabel(gc, x2, x1,
							y - fineAdjustment - lineHeight, label, width, false, windowWidth);
					}else{
						x1 += sequence.getStartLevel() * calledWidth / 2;
						x2 += sequence.getEndLevel() * calledWidth / 2;
						drawDottedLine(display, gc, x1, y, x2, y,
							adjuster.getDottedLineSize()/2,
							adjuster.getDottedLineSize());
						gc.drawLine(x2 - fineAdjustment, y + fineAdjustment, x2, y);
						gc.drawLine(x2 - fineAdjustment, y - fineAdjustment, x2, y);
						String label = sequence.getNode().getExceptionName();
						int width = gc.textExtent(label).x;
						drawLineLabel(gc, x1, x2, 
							y - fineAdjustment - lineHeight, label, width, true, windowWidth);
					}
				}
			}else if(sequence.getType() == Sequence.BLOCK) {
				// A block marker is a quarter-column arrow from the bar into a box half a column
				// wide and 1.2 rows tall, with the method name centred in it. Example: pitch 120
				// gives a 30 px arrow and a 60 px box centred at x + 60.
				int x = adjuster.getMargin().left + sequence.getStartIndex()
					* (objectWidth + objectSpace) + half
					+ sequence.getStartLevel() * calledWidth/ 2 + xGap;
				int interval = objectWidth + objectSpace;
				
				// The pen is forced to black here, so block markers never show the selection
				// colour.
				gc.setForeground(display.getSystemColor((SWT.COLOR_BLACK)));
				gc.drawLine(x, y, x + interval/4, y);
				gc.setBackground(gc.getForeground());
				gc.fillPolygon(new int[]{x + interval/4, y, 
					x + interval/4 - fineAdjustment, y + fineAdjustment,
					x + interval/4 - fineAdjustment, y - fineAdjustment,
					x + interval/4, y});
				gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
				gc.drawRectangle(x + interval/4, y - sequenceSpace / 10, 
					interval/2, (int)(sequenceSpace * 1.2));
				String text = sequence.getNode().getMethodName();
				int stringWidth = gc.textExtent(text).x;
				gc.drawString(text, x + interval/4 + interval/4 - stringWidth/2,
					y + sequenceSpace/2 - gc.getFontMetrics().getHeight()/2);
			}else if(sequence.getType() == Sequence.RETURN_BLOCK) {
				// A return block is a quarter-column line with an open head at the lifeline end.
				// It is offset by the end level rather than the start level.
				int interval = objectWidth + objectSpace;
				int x = adjuster.getMargin().left + sequence.getStartIndex()
					* (objectWidth + objectSpace) + half
					+ sequence.getEndLevel() * calledWidth/ 2 + xGap;
				gc.setForeground(display.getSystemColor((SWT.COLOR_BLACK)));
				gc.drawLine(x, y, x + interval/4, y);
				gc.drawLine(x, y, x + fineAdjustment, y - fineAdjustment);
				gc.drawLine(x, y, x + fineAdjustment, y + fineAdjustment);
			}
		}
		resetPen(display, gc);
		return selectables;
	}

	/**
	 * Chooses where a message label goes between left and right, draws it and returns its x for
	 * the hit box. If the label is wider than the gap, it starts at left. A right-aligned label
	 * sits MARGIN.right inside the right end, or against the window's right edge when that end is
	 * off-screen, but never left of left. Left-aligned labels mirror this; e.g. left -50, right
	 * 300, width 80 gives x = 5.
	 */
	private int drawLineLabel(GC gc, int left, int right, int y, String label,
			int labelWidth, boolean alignRight, int windowWidth) {
		int x;
		if(right - left < labelWidth){
			x = left;
		}else{
			boolean canDrawLeft = left > 0;
			boolean canDrawRight = right < windowWidth;
			if(alignRight){
				if (canDrawRight){
					x = right - labelWidth - MARGIN.right;
				}else{
					// 表示可能領域の右端に整列させる
					x = windowWidth - labelWidth - MARGIN.right;
					if (x < left){
						x = left;
					}
				}
			}else{
				if(canDrawLeft){
					x = left + MARGIN.left;
				}else{
					// 表示可能領域の左端に整列させる
					x = MARGIN.left;
					if (x > right){
						x = right;
					}
				}
			}
		}
		// This two-argument drawString paints the label with an opaque background, so the text
		// covers the line beneath it.
		gc.drawString(label, x, y);
		return x;
	}

	/**
	 * Draw a dashed line. length and space are not used.
	 * @param x1
	 * @param y1
	 * @param x2 
	 * @param y2
	 */
	private void drawDottedLine(Display display, GC gc, int x1, int y1, int x2, int y2, int length, int space){
		// The caller's line style is saved and restored around the dashed stroke, so a pen set by
		// setPen survives.
		int style = gc.getLineStyle();
		gc.setLineStyle(SWT.LINE_DASH);
		gc.drawLine(x1, y1, x2, y2);
		gc.setLineStyle(style);
	}
	
	/**
	 * Draws a three-sided frame for each loop overlapping the rows and returns a hit box for each
	 * frame. A frame runs from half an object gap left of the parent object's column to just left
	 * of its bars, and is indented by nesting depth. Its middle-left shows "1" when unfolded,
	 * otherwise the first-to-last loop numbers.
	 */
	private List<SelectableElement> drawLoop(Display display, GC gc, int startObjectIndex, int endObjectIndex, 
			int startSequenceIndex, int endSequenceIndex, int xGap, int yGap){

		List<SelectableElement> selectables = new LinkedList<SelectableElement>();
		
		int fineAdjustment = adjuster.getArrowPointSize();
		int gap = fineAdjustment;
		int fontHeight = gc.getFontMetrics().getHeight();
		int maxLoopDepth = model.getMaxLoopDepth();
		int objectSpace = adjuster.getObjectSpace();
		for(int i = model.getLoopNum() - 1; i >= 0; i --){
			SequenceLoop loop = model.getLoop(i);
			if(loop.getStart() <= endSequenceIndex && loop.getEnd() >= startSequenceIndex){
				SequenceObject object = loop.getParentObject();
				int oIndex;
				// A loop with no parent object is placed at index 0, the empty column left of the
				// first object.
				if (object == null)
					oIndex = 0;
				else
					oIndex = object.getIndex();
				
				// The loop uses getIndex, which is one above the model index, so the upper bound
				// allows endObjectIndex + 1.
				if(oIndex >= startObjectIndex && oIndex <= endObjectIndex + 1){
					int x1 = adjuster.getMargin().left + oIndex
						* (adjuster.getObjectWidth() + objectSpace) - objectSpace / 2 + xGap;
					int x2 = adjuster.getMargin().left + oIndex
						* (adjuster.getObjectWidth() + objectSpace) + adjuster.getObjectWidth() / 2
						- adjuster.getCalledWidth()/2 + xGap;
					// Nested loops are indented by depth / (max depth + 1) of the frame width.
					// Example: width 60, max depth 2, depth 1 moves x1 by 20 px.
					x1 += loop.getDepth() * (x2 - x1) / (maxLoopDepth + 1);
					// Rows start + 1 and end + 1 match the row i+1 lines used by drawSequence. The
					// frame extends gap px beyond both rows.
					int y1 = (loop.getStart() + 1) * adjuster.getSequenceSpace() + yGap + adjuster.getMargin().top;
					int y2 = (loop.getEnd() + 1) * adjuster.getSequenceSpace() + yGap + adjuster.getMargin().top;
					
					LoopNode loopNode = loop.getNode();
					// A selected loop is filled cyan before its frame, and the background is reset
					// afterwards.
					if (selectionModel.getSelectedLoops().contains(loop)){
						gc.setBackground(display.getSystemColor(SWT.COLOR_CYAN));
						gc.fillRectangle(x1,y1 - gap, x2-x1,y2-y1 + gap * 2);
						gc.setBackground(display.getSystemColor(BACKGROUND_COLOR));
					}
					if(loopNode instanceof SimpleLoopNode){
						// single loop
						gc.setForeground(display.getSystemColor((SWT.COLOR_BLACK)));
					}else if(loopNode instanceof ObjectDifferenceLoopNode){
						// object difference loop
						gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
					}else if(loopNode instanceof MethodMissingLoopNode){
						// method missing loop
						gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
					}else{
						// Other loop
						gc.setForeground(display.getSystemColor((SWT.COLOR_BLACK)));
					}
					gc.drawLine(x1, y1 - gap, x2, y1 - gap);
					gc.drawLine(x1, y1 - gap, x1, y2 + gap);
					gc.drawLine(x1, y2 + gap, x2, y2 + gap);
					
					int stringX = x1 + fineAdjustment/2;
					int stringY = (y2 + y1 - fontHeight)/2;
					// When folded, the label shows the first and last entries of getLoopNums
					// joined by "-", or the single entry if there is only one.
					if(!loopNode.isFold()){
						gc.drawString("1", stringX, stringY);
					}else{
						if(loopNode.getLoopNums().size() > 1){
							gc.drawString(loopNode.getLoopNum(0) + "-" + loopNode.getLoopNum(loopNode.getLoopNums().size() - 1),
								stringX, stringY);
						}else{
							gc.drawString("" + loopNode.getLoopNum(0),
								stringX, stringY);
						}
					}
					// element type 3: loop
					SelectableElement element = new SelectableElement(
						new java.awt.Rectangle(x1, y1 - gap, x2-x1,y2-y1 + gap * 2),
						loop, SelectableElement.LOOP);
					selectables.add(element);
				}
			}
		}
		return selectables;
	}
	
	/**
	 * Draw overview
	 * @param display
	 * @param gc
	 * @param drawView
	 * @param diagramView
	 */
	public void drawSequenceOverview(Display display, GC gc, Rectangle drawView, Rectangle diagramView){
		if(model == null) return;
		
		// Negated so the overview point at drawView.x, drawView.y lands at the origin of the
		// drawing surface.
		int xOffset = -drawView.x;
		int yOffset = -drawView.y;

		gc.setForeground(display.getSystemColor((SWT.COLOR_BLACK)));
		for(int i = 0; i < model.getBlockNum(); i ++){	// For all blocks
			SequenceBlock block = model.getBlock(i);
			int start = block.getStartIndex();
			int end = block.getEndIndex();
			
			int xMin = 0, xMax = 0;
			Iterator<Sequence> sequenceIt = block.getSequenceList().iterator();
			if(sequenceIt.hasNext()){
				Sequence sequence = sequenceIt.next();
				xMin = sequence.getStartIndex();
				xMax = sequence.getEndIndex();
				// The horizontal extent starts from the first sequence's endpoints and widens by
				// each later non-NULL sequence that has another after it, so the list's final
				// sequence is not counted. A BLOCK sequence counts as its start index plus one.
				while(sequenceIt.hasNext()){
					Sequence otherSequence = sequenceIt.next();
					if(otherSequence.getType() != Sequence.NULL && sequenceIt.hasNext()){
						int tmp = otherSequence.getEndIndex();
						if(otherSequence.getType() == Sequence.BLOCK) tmp = otherSequence.getStartIndex() + 1;
						if(tmp < xMin) xMin = tmp;
						if(tmp > xMax) xMax = tmp;
					}
				}

				gc.drawRectangle(xOffset + xMin * xOverviewRate, yOffset + start * yOverviewRate, 
					(xMax - xMin) * xOverviewRate, (end - start + 1) * yOverviewRate);
			}
		}
	
		// Only overview rows inside drawView are drawn: the pixel y divided by the row rate, plus
		// one row at the end, clamped to the sequence count.
		int startY = drawView.y / yOverviewRate;
		int endY = 1 + (drawView.y + drawView.height) / yOverviewRate;
		if(endY > model.getSequenceNum()) endY = model.getSequenceNum();
		for(int i = startY; i < endY; i ++){	// overview of the visible sequences (except type 2)
			Sequence sequence = model.getSequence(i);
			// A row is highlighted if it, or its paired sequence, falls in a selected span.
			boolean isSelected = sequenceIsSelected(i) 
				|| sequenceIsSelected(sequence.getPareSequence().getIndex());
			
			if(sequence.getType() != Sequence.NULL){
				int start = sequence.getStartIndex();
				int end = sequence.getEndIndex();
				if(start != end){
					setPenColor(display, gc, isSelected);
					gc.drawLine(xOffset + start * xOverviewRate, yOffset + (i + 1) * yOverviewRate,
							xOffset + end * xOverviewRate, yOffset + (i + 1) * yOverviewRate);
				}
			}
		}
		for(int i = 0; i < model.getLoopNum(); i ++){	// overview of all loops
			SequenceLoop loop = model.getLoop(i);
			int start = loop.getStart();
			int end = loop.getEnd();
			SequenceObject object = loop.getParentObject();
			int objectIndex;
			if(object != null){
				objectIndex = object.getIndex();
			}else{
				objectIndex = 0;
			}
			LoopNode node = loop.getNode();
			if(node instanceof ObjectDifferenceLoopNode)
				gc.setForeground(display.getSystemColor((SWT.COLOR_BLUE)));
			else if(node instanceof MethodMissingLoopNode)
				gc.setForeground(display.getSystemColor((SWT.COLOR_RED)));
			else
				gc.setForeground(display.getSystemColor((SWT.COLOR_BLACK)));
			// Each loop is a vertical tick in its object's column, moved depth - 1 pixels right so
			// nested loops sit side by side.
			gc.drawLine(xOffset + objectIndex * xOverviewRate + loop.getDepth() - 1,
				yOffset + start * yOverviewRate,
				xOffset + objectIndex * xOverviewRate + loop.getDepth() - 1,
				yOffset + end * yOverviewRate);
		}

		if(adjuster != null){
			gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
			Rectangle overviewRange = translateDiagramCoordinatesToMap(diagramView);
			gc.drawRectangle(xOffset + overviewRange.x, yOffset + overviewRange.y, overviewRange.width, overviewRange.height);
		}
	}
	
	/**
	 * Converts diagram pixels to overview pixels by dividing by the column pitch or row space and
	 * multiplying by the rate. Example: x 240 with pitch 120 gives 3 * 240 / 120 = 6.
	 */
	private Rectangle translateDiagramCoordinatesToMap(Rectangle sdcCoordinates){
		int x = xOverviewRate * sdcCoordinates.x / (adjuster.getObjectSpace() + adjuster.getObjectWidth());
		int y = yOverviewRate * sdcCoordinates.y / adjuster.getSequenceSpace();
		int width = xOverviewRate * sdcCoordinates.width / (adjuster.getObjectSpace() + adjuster.getObjectWidth());
		int height = yOverviewRate * sdcCoordinates.height / adjuster.getSequenceSpace();
		return new Rectangle(x, y, width, height);
	}
	
	/**
	 * calculate drawing position of the diagram
	 * via selected postion
	 * @param x
	 * @param y
	 * @return position in the diagram
	 */
	public Point getPositionFromOverview(int x, int y){
		// The inverse of translateDiagramCoordinatesToMap. Integer division happens first, so the
		// result snaps to a whole column and row; e.g. overview x 7 gives 7 / 3 = 2 columns, or
		// 240 px at pitch 120.
		return new Point(x / xOverviewRate * (adjuster.getObjectSpace() + adjuster.getObjectWidth()),
			y / yOverviewRate * adjuster.getSequenceSpace());
	}

	/**
	 * A row counts as selected through any of four routes, and the first match returns true. It
	 * may lie in a selected sequence's span, inside a selected bar's rows, on a message whose
	 * start or end object is selected, or inside a selected loop's rows.
	 */
	private boolean sequenceIsSelected(int index) {
		Set<Integer> selectedIndexes = selectionModel.getSelectedSequenceIndex();
		for(Iterator<Integer> it = selectedIndexes.iterator(); it.hasNext();){
			int selectedIndex = it.next().intValue();
			// A selected sequence covers every row from itself to its paired sequence, e.g.
			// selected 10 paired with 15 highlights rows 10 to 15.
			int pareIndex = model.getSequence(selectedIndex).getPareSequence().getIndex();
			if(index >= selectedIndex && index <= pareIndex)
				return true;
		}
		

		// select by called elements
		Set<Called> calles = selectionModel.getSelectedCalled();
		for(Iterator<Called> iter = calles.iterator(); iter.hasNext(); ){
			Called called = iter.next();
			if(called.getStart() <= index && called.getEnd() >= index){
				return true;
			}
		}

		// select by object
		Set<Integer> objects = selectionModel.getSelectedObjectIndex();
		for(Iterator<Integer> objectIt = objects.iterator(); objectIt.hasNext(); ){
			SequenceObject object = model.getObject(objectIt.next().intValue());
			Sequence sequence = model.getSequence(index);
			// Compares SequenceObject references, not equality.
			if(sequence.getStart()==object || sequence.getEnd()==object){
				return true;
			}
		}
		
		// Select by loop
		Set<SequenceLoop> loops = selectionModel.getSelectedLoops();
		for(Iterator<SequenceLoop> iter = loops.iterator(); iter.hasNext(); ){
			SequenceLoop loop = iter.next();
			if(loop.getStart() <= index && loop.getEnd() >= index){
				return true;
			}
		}
		return false;
	}

	public SequenceSelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Unlike the constructor and changing, this setter does not add the updater as a listener on
	 * the new model.
	 */
	public void setSelectionModel(SequenceSelectionModel selectionModel){
		this.selectionModel = selectionModel;
	}

	@Override
	public void changing(SequenceDiagramModel model) {
		this.selectionModel = new SequenceSelectionModel();
		selectionModel.addSelectionListener(updater);
	}

	@Override
	public void changed(SequenceDiagramModel model) {
	}

	/**
	 * Hit-tests against the boxes from the last drawDiagram call. A click that hits nothing clears
	 * all selection.
	 */
	public void selectElement(int x, int y, int button) {
		ISequenceElement e = selectables.findElement(x, y);
		if(e != null){
			selectionModel.selectElement(e);
		}else{
			selectionModel.clearAllSelection();
		}
	}
	
	/**
	 * select sequence by index
	 * @param seqIndex
	 */
	public void selectSequenceByIndex(int seqIndex){
		// Selects by sequence index directly, without hit-testing.
		selectionModel.selectElement(model.getSequence(seqIndex));
	}

	/**
	 * Double click action
	 * @param x
	 * @param y
	 * @param button
	 */
	public void processDoubleClick(int x, int y, int button) {
		// Only button 1 acts. A loop toggles its fold state. A bar toggles either its enclosing
		// recursion's fold state or its node's behind flag. A block toggles its behind flag. Each
		// case then calls fireDataChange on the call tree.
		if(button == 1){
			ISequenceElement e = selectables.findElement(x, y);
			if(e instanceof SequenceLoop){
				SequenceLoop loop = (SequenceLoop)e;
				loop.getNode().setFold(!loop.getNode().isFold());
				loop.getNode().getCallTree().fireDataChange();
			} else 	if(e instanceof Called){
				Called called = (Called)e;
				// The bar of a recursion's outer call folds and unfolds the recursion.
				if(called.getCallSequence().getNode().getParent() instanceof TopRecursiveBlockNode){
					TopRecursiveBlockNode recursion = (TopRecursiveBlockNode)called.getCallSequence().getNode().getParent();
					recursion.setFold(!recursion.isFold());
				} else {
					called.getCallSequence().getNode().setBehind(
						!called.getCallSequence().getNode().isBehind());
				}
				called.getCallSequence().getNode().getCallTree().fireDataChange();
			}else 	if(e instanceof SequenceBlock){
				SequenceBlock block = (SequenceBlock)e;
				block.getBlockNode().setBehind(
					!block.getBlockNode().isBehind());
				block.getBlockNode().getCallTree().fireDataChange();
			}
		}
	}

	/**
	 * Select object
	 * @param cursorX
	 * @param cursorY
	 * @param drawAreaHeight
	 * @param diagramY
	 * @param diagramHeight
	 * @param shift
	 * @param ctrl
	 * @param mouseType true on right click
	 */
	public void selectObject(int cursorX, int cursorY, int drawAreaHeight, int diagramY, int diagramHeight, boolean shift, boolean ctrl, boolean mouseType) {
		// Clicks count only inside the header band, from the top margin down to the taller of the
		// minimum object height and the draw area less its margins.
		int yStart = adjuster.getMargin().top;
		int yEnd = Math.max(adjuster.getMargin().top + adjuster.getObjectHeight(),
			drawAreaHeight - (adjuster.getMargin().top + adjuster.getMargin().bottom));
		if(yStart <= cursorY && cursorY <= yEnd){
			int objectsSpace = adjuster.getObjectSpace();
			int index1 = (cursorX - adjuster.getMargin().left) / (adjuster.getObjectWidth() + objectsSpace);
			// index1 and index2 differ when the cursor is in the last objectSpace pixels of a
			// column, the gap after the object box. Example: width 100, gap 20, margin 5: x 130
			// gives 1 and 1 (object 0), while x 230 gives 1 and 2 (gap). Column 0 is empty, hence
			// index1 > 0.
			int index2 = (cursorX - adjuster.getMargin().left + objectsSpace) / (adjuster.getObjectWidth() + objectsSpace);
			if(index1 == index2 && index1 > 0 && model.getObjectNum() >= index1){
				SequenceObject selectedObject = model.getObject(index1 - 1);
				int objectIndex = index1 - 1;

				//if the target object is selected to right-click, do not change the current selection state 
				if(mouseType && selectionModel.isSelectedObject(new Integer(objectIndex)))
					return;
				
				// The same top-row visibility test as drawTopObject: clicking an object that has
				// no header drawn clears the selection instead.
				int visibleSequenceIndexStart = diagramY / adjuster.getSequenceSpace() - 1;
				if(selectedObject.isVisible(visibleSequenceIndexStart))
					selectionModel.selectObject(objectIndex, shift, ctrl);
				else
					selectionModel.clearAllSelection();
			}else if(!shift && !ctrl && !mouseType){
				// Only a plain left click outside any object clears the selection; shift, ctrl or
				// a right click leave it as it is.
				selectionModel.clearAllSelection();
			}
		}
	}
	
	/**
	 * select object by index
	 * @param objIndex
	 */
	public void selectObjectByIndex(int objIndex){		
		// indexing offset
		this.selectionModel.selectObject(objIndex-1, false, false);
	}

	/**
	 * Hides each selected object through a filter placed at the head of the model's filters.
	 */
	public void createObjectHideFilter(){
		createObjectFilter(SequenceObject.STATE_HIDDEN);
	}
	
	public void createObjectDeleteFilter(){
		createObjectFilter(SequenceObject.STATE_DELETED);
	}
	
	/**
	 * Adds one filter per selected object, then calls renew so the model is rebuilt with the new
	 * filters.
	 */
	private void createObjectFilter(int state){
		Set<Integer> selected = selectionModel.getSelectedObjectIndex();
		for(Iterator<Integer> it = selected.iterator(); it.hasNext(); ){
			SequenceObject object = model.getObject(it.next().intValue());
			createObjectFilter(state, object);
		}
		model.renew();
	}

	private void createObjectFilter(int state, SequenceObject object) {
		// A unified object first recurses into its static members, giving each its own static
		// filter. It then adds one filter covering all of its ID labels. A static object is
		// filtered by namespace and class name, and any other object by its ID labels.
		if(object.isUnified()){
			for(SequenceObject obj : object.getUnifiedObjects()){
				if(obj.isStaticObject()){
					createObjectFilter(state, obj);
				}
			}

			List<String> labels = object.getObjectIDLabels();
			model.getFilters().insertHeadObjectFilter(FilterFactory.createObjectFilter(state, labels));
		}else if(object.isStaticObject()){	// create static object filter.
			model.getFilters().insertHeadObjectFilter(FilterFactory.createStaticObjectFilter(
				state, object.getNameSpace(), object.getClassName(
			)));
		}else{
			// Reagard object filter as a unified object filter
			List<String> labels = object.getObjectIDLabels();
			model.getFilters().insertHeadObjectFilter(FilterFactory.createObjectFilter(state, labels));
		}
	}
	
	/**
	 * Builds a new model from a single selected sequence or a single selected bar, and returns
	 * null in every other case. The call tree is changed in place: the chosen nodes are wrapped in
	 * a new BlockNode, and the new model is built from that block's children with a copy of the
	 * filters.
	 */
	public SequenceDiagramModel extractSelectedModel(){
		Set<Integer> selectedSequence = selectionModel.getSelectedSequenceIndex();
		Set<Called> selectedCalled = selectionModel.getSelectedCalled();
		
		BlockNode block = null;
		if(selectedSequence.size() == 1){
			Sequence sequence = model.getSequence(selectedSequence.iterator().next().intValue());
			Node node = sequence.getNode();
			Node parent = node.getParent();
			CallTreeIterator it;	// 注目しているノードは指定するイテレータに入っているものとする
			if(parent == null){
				it = node.getCallTree().getTopNodeList().nodeIterator();
			}else{
				it = parent.nodeIterator();
			}
			// Advances the iterator up to the node, so the following set replaces exactly that
			// position with the block.
			for(;it.hasNext();){
				if(it.next() == node){
					break;
				}
			}

			block = new BlockNode(node.getCallTree());
			if(node instanceof CallNode){
				block.setBlockName(((CallNode)node).getMethodName());
			}
			it.set(block);	// 選択ブロックでブロックノードを上書き
			block.addChild(node);
		} else if(selectedCalled.size() == 1) {
			Called called = selectedCalled.iterator().next(); 
			Node node = called.getCallSequence().getNode();
			// A bar whose node has no children yields null and leaves the tree unchanged.
			if(!node.hasChildren()) return null;
			
			CallTreeIterator it = node.nodeIterator();

			block = new BlockNode(node.getCallTree());
			
			// The first child's slot is replaced by the block. That child and every later one are
			// added to the block, which is named after the first child if it is a CallNode.
			Node first = it.nextNode();
			it.set(block);
			block.addChild(first);
			if(first instanceof CallNode){
				block.setBlockName(((CallNode)first).getMethodName());
			}
			
			for(;it.hasNext();) block.addChild(it.nextNode());	//最初以外をすべて追加
			
		}else{
			return null;
		}

		SequenceDiagramModel newModel = new SequenceDiagramModel(
			model.getFileName(), 
			block.getChildren(),
			model.getFilters().copy()
		);
		// renew is called after the tree was changed in place, so the original model reflects the
		// wrapped block.
		model.renew();	//元モデルでの差分を解消

		return newModel;
	}
	
	/**
	 * Return X position of the object specfied index.
	 * 
	 * @param objIndex object index specified order of scan the node tree as logged.
	 * @return position
	 */
	public int getObjectPosition(int objIndex){
		// Left edge of the object's column, shifted by one for the empty column 0. Example: width
		// 100, gap 20, margin 5 puts index 0 at 125.
		return (adjuster.getObjectWidth() + adjuster.getObjectSpace()) * (1 + objIndex) + adjuster.getMargin().left;
	}

	/**
	 * Return Y position of the object
	 * @param seqIndex
	 * @return position
	 */
	public int getSequenceY(int seqIndex){
		// Row top for the index, e.g. 3 * 20 + 5 = 65. Unlike drawSequence, it has no one-row
		// shift.
		return seqIndex * adjuster.getSequenceSpace() + adjuster.getMargin().top;
	}
}
