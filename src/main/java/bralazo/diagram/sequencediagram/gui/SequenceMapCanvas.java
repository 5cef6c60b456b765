/*
 * Draws a scaled-down map of the current sequence diagram: each block as a rectangle, each
 * non-empty sequence as a horizontal line, each loop as a vertical line, and a red rectangle for
 * the part the main diagram canvas shows. One model column and one row become xRate by yRate
 * pixels, offset by MARGIN, and resize sets the preferred size from the model's object and
 * sequence counts. getModel prefers the adjuster's model over the directly set one. setModel
 * registers the canvas for data and selection changes, so edits resize it and selection changes
 * repaint it. Dragging near a viewport edge scrolls the enclosing scroll pane, and autoScroll
 * brings the main view's area into sight.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.diagram.sequencediagram.Called;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceBlock;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.SequenceLoop;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.utility.DataChangeListener;
import bralazo.utility.SelectionChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SequenceMapCanvas extends JPanel implements DataChangeListener,
		SelectionChangeListener {

	private static final long serialVersionUID = 2730153111530597575L;

	/**
	 * 描画する際のマージン
	 */
	protected static final Insets MARGIN = new Insets(5, 5, 5, 5);

	private static final SequenceMapCanvas singleton = new SequenceMapCanvas();

	/** スクロールをおこなうメタな距離のしきい値 */
	private int autoScrollDistance = 10;
	private JScrollPane scrollPane;

	/**
	 * SequenceDiagramPanel からセットする
	 */
	private DiagramsCanvasAdjuster adjuster;

	/**
	 * 外部から直接model にsetする場合につかう.
	 */
	private SequenceDiagramModel model;

	/**
	 * マップ上で 1 要素を描くときの X 方向、Y 方向の間隔
	 */
	private int xRate = 3;
	private int yRate = 2;

	/**
	 * The shared instance, unlike the public constructor's instances, gets the drag-to-scroll
	 * listener but starts with no model.
	 */
	private SequenceMapCanvas() {
		super();
		this.setBackground(Color.white);
		this.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent event) {
				int x = event.getX(), y = event.getY();
				// Without a scroll pane there is nothing to scroll, so drags are ignored.
				if (SequenceMapCanvas.this.scrollPane == null) {
					return;
				}
				Rectangle rect = SequenceMapCanvas.this.scrollPane
						.getViewport().getViewRect();
				// The scroll step is how far the pointer lies past the threshold: view x 100,
				// distance 10, pointer at 95 gives 95 - 110 = -15, moving the bar 15 pixels left.
				// The scroll bar's model clamps values beyond its range.
				if (rect.x + SequenceMapCanvas.this.autoScrollDistance > x) { // 左側でスクロールする
					int length = x
							- (rect.x + SequenceMapCanvas.this.autoScrollDistance);
					SequenceMapCanvas.this.scrollPane.getHorizontalScrollBar()
							.setValue(
									SequenceMapCanvas.this.scrollPane
											.getHorizontalScrollBar().getValue()
											+ length);
				} else if (rect.x + rect.width
						- SequenceMapCanvas.this.autoScrollDistance < x) {
					int length = x
							- (rect.x + rect.width - SequenceMapCanvas.this.autoScrollDistance);
					SequenceMapCanvas.this.scrollPane.getHorizontalScrollBar()
							.setValue(
									SequenceMapCanvas.this.scrollPane
											.getHorizontalScrollBar().getValue()
											+ length);
				}
				if (rect.y + SequenceMapCanvas.this.autoScrollDistance > y) { // 上側でスクロールする
					int length = y
							- (rect.y + SequenceMapCanvas.this.autoScrollDistance);
					SequenceMapCanvas.this.scrollPane.getVerticalScrollBar()
							.setValue(
									SequenceMapCanvas.this.scrollPane
											.getVerticalScrollBar().getValue()
											+ length);
				} else if (rect.y + rect.height
						- SequenceMapCanvas.this.autoScrollDistance < y) {
					int length = y
							- (rect.y + rect.height - SequenceMapCanvas.this.autoScrollDistance);
					SequenceMapCanvas.this.scrollPane.getVerticalScrollBar()
							.setValue(
									SequenceMapCanvas.this.scrollPane
											.getVerticalScrollBar().getValue()
											+ length);
				}
			}

			public void mouseMoved(MouseEvent arg0) {
			}
		});
	}

	public static SequenceMapCanvas getInstance() {
		return singleton;
	}

	public void setScrollPane(JScrollPane scroll) {
		this.scrollPane = scroll;
	}

	/**
	 * Model（これは直接ｼｰｹﾝｽﾀﾞｲｱｸﾞﾗﾑを持つ）を接続する
	 * 
	 * @param model
	 */
	public SequenceMapCanvas(SequenceDiagramModel model) {
		super();
		this.setBackground(Color.white);
		this.setModel(model);
	}

	/**
	 * SequenceDiagramPanle からAdjuster を set する
	 * 
	 * @param adjuster
	 */
	public void setSequenceDiagramsAdjuster(DiagramsCanvasAdjuster adjuster) {
		this.adjuster = adjuster;
	}

	public SequenceDiagramModel getModel() {
		// While an adjuster is set, the directly set model field is ignored.
		if (this.adjuster != null) {
			return this.adjuster.getModel();
		} else {
			return this.model;
		}
	}

	/**
	 * model を直接接続する。null を渡すと接続を外す
	 * 
	 * @param model
	 */
	public void setModel(SequenceDiagramModel model) {
		// Unregisters from whatever getModel returned, which may be the adjuster's model rather
		// than the field.
		SequenceDiagramModel oldModel = this.getModel();
		if (oldModel != null) {
			oldModel.removeDataChangeListener(this);
			oldModel.getSelectionModel().removeSelectionListener(this);
		}
		this.model = model;
		if (model != null) {
			model.addDataChangeListener(this);
			model.getSelectionModel().addSelectionListener(this);
		}
		this.resize();
	}

	public void paint(Graphics g) {
		super.paint(g);
		SequenceDiagramModel model = this.getModel();
		if (model == null) {
			return;
		}
		synchronized (model) { // Model の修正と並行させないために
			int i;
			// Sequence Diagram を表現するブロックをまず描写
			for (i = 0; i < model.getBlockNum(); i++) {
				SequenceBlock block = model.getBlock(i);
				int start = block.getStartIndex();
				int end = block.getEndIndex();
				int xMin = 0, xMax = 0;
				Iterator<Sequence> sequenceIterator = block.getSequenceList()
						.iterator();
				Sequence sequence;
				// A block with no sequences draws nothing.
				if (sequenceIterator.hasNext()) {
					sequence = sequenceIterator.next();
					xMin = sequence.getStartIndex();
					xMax = sequence.getEndIndex();
					while (sequenceIterator.hasNext()) {
						sequence = sequenceIterator.next();
						if (sequence.getType() == Sequence.NULL) {
							continue;
						}
						if (sequenceIterator.hasNext()) {
							int tmp = sequence.getEndIndex();
							if (sequence.getType() == Sequence.BLOCK) {
								tmp = sequence.getStartIndex() + 1;
							}
							if (tmp < xMin) {
								xMin = tmp;
							}
							if (tmp > xMax) {
								xMax = tmp;
							}
						}
					}
					// Rows map to y = MARGIN.top + row * yRate: a block over rows 4 to 6 with
					// yRate 2 starts at y 13 and is 6 pixels high.
					g.drawRect(SequenceMapCanvas.MARGIN.left + xMin * this.xRate,
							SequenceMapCanvas.MARGIN.top + start * this.yRate,
							(xMax - xMin) * this.xRate, (end - start + 1)
									* this.yRate);
				}
			}

			int startX = 0;
			int endX = model.getObjectNum();
			int startY = 0;
			int endY = model.getSequenceNum();
			// Inside a scroll pane only rows in view are drawn: view y 45, height 100, top margin
			// 5, yRate 2 gives rows 20 up to 71, then clamped to the sequence count.
			if (this.scrollPane != null) {
				Rectangle myViewRange = this.scrollPane.getViewport()
						.getViewRect();
				startX = (int) (myViewRange.getX() - SequenceMapCanvas.MARGIN.left)
						/ this.xRate;
				endX = 1 + (int) (myViewRange.getX() + myViewRange.getWidth() - SequenceMapCanvas.MARGIN.left)
						/ this.xRate;
				startY = (int) (myViewRange.getY() - SequenceMapCanvas.MARGIN.top)
						/ this.yRate;
				endY = 1 + (int) (myViewRange.getY() + myViewRange.getHeight() - SequenceMapCanvas.MARGIN.top)
						/ this.yRate;
				if (startX < 0) {
					startX = 0;
				}
				if (endX > model.getObjectNum()) {
					endX = model.getObjectNum();
				}
				if (startY < 0) {
					startY = 0;
				}
				if (endY > model.getSequenceNum()) {
					endY = model.getSequenceNum();
				}
			}
			Sequence sequence;
			for (i = startY; i < endY; i++) {
				sequence = model.getSequence(i);
				// A row is highlighted when it or its paired sequence falls in any current
				// selection.
				boolean isSelected = this.sequenceIsSelected(i)
						|| this.sequenceIsSelected(sequence.getPareSequence()
								.getIndex());
				if (sequence.getType() == Sequence.NULL) {
					continue;
				}
				int start = sequence.getStartIndex();
				int end = sequence.getEndIndex();
				// Zero-length sequences have no line to draw.
				if (start == end) {
					continue;
				}
				Color backupColor = g.getColor();
				if (isSelected) {
					g.setColor(Color.BLUE);
				}
				// Each sequence is drawn one row lower, at row i + 1.
				g.drawLine(SequenceMapCanvas.MARGIN.left + start * this.xRate,
						SequenceMapCanvas.MARGIN.top + (i + 1) * this.yRate,
						SequenceMapCanvas.MARGIN.left + end * this.xRate,
						SequenceMapCanvas.MARGIN.top + (i + 1) * this.yRate);
				g.setColor(backupColor);
			}
			for (i = 0; i < model.getLoopNum(); i++) {
				SequenceLoop loop = model.getLoop(i);
				int start = loop.getStart();
				int end = loop.getEnd();
				SequenceObject object = loop.getParentObject();
				int objectIndex;
				if (object != null) {
					objectIndex = object.getIndex();
				} else {
					objectIndex = 0;
				}
				LoopNode node = loop.getNode();
				// Other node types keep the graphics' current color.
				if (node instanceof ObjectDifferenceLoopNode) {
					g.setColor(Color.BLUE);
				} else if (node instanceof MethodMissingLoopNode) {
					g.setColor(Color.RED);
				}
				// Loops sit at their object's column plus depth - 1 pixels, so nested loops on one
				// object shift right one pixel per level; loops without an object use column 0.
				g.drawLine(SequenceMapCanvas.MARGIN.left + objectIndex
						* this.xRate + loop.getDepth() - 1,
						SequenceMapCanvas.MARGIN.top + start * this.yRate,
						SequenceMapCanvas.MARGIN.left + objectIndex
								* this.xRate + loop.getDepth() - 1,
						SequenceMapCanvas.MARGIN.top + end * this.yRate);
			}
			// ｽｸﾛｰﾙしてるときの位置の表示
			if (this.adjuster != null) {
				Color backupColor = g.getColor();
				g.setColor(Color.RED);
				Rectangle viewRange = this.adjuster
						.translateDiagramCoordinatesToMap(this.adjuster
								.getDiagramCanvasViewRange());
				g.drawRect(MARGIN.left + viewRange.x, MARGIN.top + viewRange.y,
						viewRange.width, viewRange.height);
				Rectangle myViewRange = this.scrollPane.getViewport()
						.getViewRect();
				// The previous color is restored only when the red rectangle reaches beyond this
				// map's own viewport; otherwise the graphics stays red.
				if (myViewRange.getX() > MARGIN.left + viewRange.x
						|| myViewRange.getX() + myViewRange.getWidth() < MARGIN.left
								+ viewRange.x + viewRange.width
						|| myViewRange.getY() > MARGIN.top + viewRange.y
						|| myViewRange.getY() + myViewRange.getHeight() < MARGIN.top
								+ viewRange.y + viewRange.height) {
					g.setColor(backupColor);
				}
			}
		}
	}

	/**
	 * 描画サイズを再検討するためのメソッド まず Model が null じゃないかを check するのが第一
	 */
	public void resize() {
		Dimension size;
		SequenceDiagramModel model = this.getModel();
		if (model != null) {
			// Size is xRate * objects + left and right margins by yRate * sequences + top and
			// bottom margins: 40 objects and 300 sequences with the default rates give 130 x 610.
			synchronized (model) {
				size = new Dimension(this.xRate * model.getObjectNum()
						+ SequenceMapCanvas.MARGIN.left + SequenceMapCanvas.MARGIN.right,
						this.yRate * model.getSequenceNum()
								+ SequenceMapCanvas.MARGIN.top + SequenceMapCanvas.MARGIN.bottom);
				this.setPreferredSize(size);
			}
		} else {
			// With no model the map collapses to 1x1 so the scroll pane shows nothing.
			this.setPreferredSize(new Dimension(1, 1));
		}
		this.revalidate();
		this.repaint();
	}

	public int getXRate() {
		return this.xRate;
	}

	public void setXRate(int x) {
		// Changing a rate does not resize or repaint; callers must call resize afterwards.
		this.xRate = x;
	}

	public int getYRate() {
		return this.yRate;
	}

	public void setYRate(int y) {
		this.yRate = y;
	}

	/**
	 * model data が変化した場合
	 */
	public void dataChanged() {
		this.resize();
		this.revalidate();
	}

	/**
	 * selection(表示するオブジェクト)が変化した場合
	 */
	public void selectionChanged() {
		this.repaint();
	}

	public DiagramsCanvasAdjuster getAdjuster() {
		return this.adjuster;
	}

	public void autoScroll() {
		if ((this.scrollPane == null) || (this.adjuster == null)) {
			return;
		}
		Rectangle viewRange = this.adjuster
				.translateDiagramCoordinatesToMap(this.adjuster
						.getDiagramCanvasViewRange());
		// Centres on the main view's area mapped into map coordinates.
		int centerX = (int) (viewRange.getX() + (viewRange.getWidth() / 2.0));
		int centerY = (int) (viewRange.getY() + (viewRange.getHeight() / 2.0));
		Rectangle viewPortRectangle = this.scrollPane.getViewport()
				.getViewRect();
		// Scrolls only when that centre is out of sight, putting it mid-viewport: centre (400,
		// 300) in a 200 x 150 viewport scrolls to (300, 225).
		if (!viewPortRectangle.contains(centerX, centerY)) {
			int viewWidth = (int) viewPortRectangle.getWidth();
			int viewHeight = (int) viewPortRectangle.getHeight();
			this.scrollPane.getHorizontalScrollBar().setValue(
					centerX - (viewWidth / 2));
			this.scrollPane.getVerticalScrollBar().setValue(
					centerY - (viewHeight / 2));
		}
	}

	/**
	 * A row counts as selected if it lies between a selected sequence and its pair, inside a
	 * selected Called or selected loop range, or starts or ends at a selected object (compared by
	 * reference).
	 */
	private boolean sequenceIsSelected(int index) {
		Set<Integer> selectedIndexes = this.getModel().getSelectionModel()
				.getSelectedSequenceIndex();
		for (int selectedIndex : selectedIndexes) {
			int pareIndex = this.getModel().getSequence(selectedIndex)
					.getPareSequence().getIndex();
			if ((index >= selectedIndex) && (index <= pareIndex)) {
				return true;
			}
		}
		Set<Called> calles = this.getModel().getSelectionModel()
				.getSelectedCalled();
		for (Called called : calles) {
			if ((called.getStart() <= index) && (called.getEnd() >= index)) {
				return true;
			}
		}
		Set<Integer> objects = this.getModel().getSelectionModel()
				.getSelectedObjectIndex();
		for (int objectIndex : objects) {
			SequenceObject object = this.getModel().getObject(objectIndex);
			Sequence sequence = this.getModel().getSequence(index);
			if ((sequence.getStart() == object) || (sequence.getEnd() == object)) {
				return true;
			}
		}
		Set<SequenceLoop> loops = this.getModel().getSelectionModel().getSelectedLoops();
		for(SequenceLoop loop:loops){
			if(loop.getStart() <= index && loop.getEnd() >= index){
				return true;
			}
		}
		return false;
	}
}
