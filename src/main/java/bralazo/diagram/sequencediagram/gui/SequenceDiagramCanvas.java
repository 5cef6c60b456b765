/*
 * Swing panel that paints a sequence diagram model and turns mouse input into selection, folding,
 * drag scrolling and popup actions. Each paint empties the per-priority hit lists and refills them
 * with the rectangles the drawer reports, and clicks search those lists, so hit testing matches
 * the last paint. The enclosing scroll pane's bars are found lazily during the view-range lookup
 * and then serve both dragging and programmatic scrolling. Model and selection changes arrive
 * through the two listener interfaces and lead to resize and repaint.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.diagram.sequencediagram.Called;
import bralazo.diagram.sequencediagram.ISequenceElement;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceBlock;
import bralazo.diagram.sequencediagram.SequenceDiagramDrawer;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.SequenceLoop;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.node.comparator.NodeTreeComparator;
import bralazo.utility.DataChangeListener;
import bralazo.utility.SelectionChangeListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BoundedRangeModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Canvas of Sequence Diagram
 */

public class SequenceDiagramCanvas extends JPanel implements DataChangeListener, SelectionChangeListener {
	
	private static final long serialVersionUID = -8598046585018596293L;
	// Model of sequence diagram
	private SequenceDiagramModel model;
	// 設定
	private DiagramsCanvasAdjuster adjuster;
	// Scroll bar
	private JScrollBar verticalBar;
	/**
	 * Both bars stay null until getViewRange finds an enclosing JScrollPane; the drag handler and
	 * scroll() expect them to be set.
	 */
	private JScrollBar horizontalBar;
	// 選択可能な範囲
	private List<Collection<SelectableElement>> selectablePriorityList
												= new ArrayList<Collection<SelectableElement>>();
	// 前回マウスが押された位置
	private Point prevMousePressPoint = null;
	private boolean mouseDragged = false;
	
	public SequenceDiagramCanvas() {
		setBackground(Color.white);
		
		// ********** シーケンス部分のポップアップ
		final JPopupMenu sequencePopup = new JPopupMenu();
		final JMenu compressMenu = new JMenu("Compress");
		JMenuItem simpleLoop = new JMenuItem("Simple loop");
		simpleLoop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The static comparator flag is set before compaction starts and stays set for
				// every later comparison; compaction then runs on its own thread over the model's
				// call tree and target nodes.
				NodeTreeComparator.compareNotEndedNode = true;
				new LoopCompactorThread(new SimpleLoopRule(5), model.getCallTree(), model.getTargetNode(),
						model.getTargetNodeList()).start();
			}
		});
		compressMenu.add(simpleLoop);
		sequencePopup.add(compressMenu);
		JMenuItem extractMenu = new JMenuItem("Extract to another diagram");
		sequencePopup.add(extractMenu);
		
		// 各リストを初期化
		for (int i = 0; i < SelectableElement.PRIORITY_NUM; i++) {
			// One TreeSet per priority, so the list index equals the priority constant and each
			// list is ordered smallest rectangle first.
			selectablePriorityList.add(new TreeSet<SelectableElement>());
		}
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				// すべての選択可能領域を調べる
				for (Iterator<Collection<SelectableElement>> listIt = selectablePriorityList.iterator();
																	listIt.hasNext();) {
					//プライオリティごとの要素リスト
					Collection<SelectableElement> list = listIt.next();
					// Lists are scanned in priority order and, within a list, smallest rectangle
					// first, so the first hit is the highest-priority, tightest element under the
					// pointer.
					for (Iterator<SelectableElement> listIt2 = list.iterator();
														listIt2.hasNext();) {
						SelectableElement element = listIt2.next();
						if (element.isInRange(p)) {
							ISequenceElement sequenceElement = element.getElement();
							if (e.getButton() == MouseEvent.BUTTON1) {
								// A double-click on a loop, call bar or block toggles its fold or
								// behind flag, renews the model and returns before the selection
								// is touched; other element types fall through to selection.
								if (e.getClickCount() >= 2) {
									if (sequenceElement instanceof SequenceLoop) {
										SequenceLoop loop = (SequenceLoop)sequenceElement;
										loop.getNode().setFold(!loop.getNode().isFold());
										model.renew();
										return;
									} else if (sequenceElement instanceof Called) {
										Called called = (Called)sequenceElement;
										// The bar of a recursion's outer call folds and unfolds the recursion.
										if (called.getCallSequence().getNode().getParent() instanceof TopRecursiveBlockNode) {
											TopRecursiveBlockNode recursion = (TopRecursiveBlockNode)called.getCallSequence().getNode().getParent();
											recursion.setFold(!recursion.isFold());
										} else {
											called.getCallSequence().getNode().setBehind(!called.getCallSequence().getNode().isBehind());
										}
										model.renew();
										return;
									} else if (sequenceElement instanceof SequenceBlock) {
										SequenceBlock block = (SequenceBlock)sequenceElement;
										block.getBlockNode().setBehind(!block.getBlockNode().isBehind());
										model.renew();
										return;
									}
								}
							} else if (e.getButton() == MouseEvent.BUTTON2) {
							} else if (e.getButton() == MouseEvent.BUTTON3) {
								// The popup is shown and the element is still selected further
								// down, which is how the Extract action finds it in the selection
								// model.
								if (sequenceElement instanceof Sequence) {
									sequencePopup.show(e.getComponent(), e.getX(), e.getY());
								}
								else if (sequenceElement instanceof Called) {
									sequencePopup.show(e.getComponent(), e.getX(), e.getY());
								}
							}
							getModel().getSelectionModel().selectElement(element.getElement());
							return;
						}
					}
				}
				// Reached only when no stored rectangle contains the click.
				getModel().getSelectionModel().clearAllSelection();
			}
			public void mousePressed(MouseEvent e) {
				prevMousePressPoint = e.getPoint();
			}
			public void mouseReleased(MouseEvent e) {
				if (mouseDragged) {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (prevMousePressPoint == null) return;
				// Set on the first drag so mouseReleased knows to restore the default cursor.
				mouseDragged = true;
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				
				// 押された位置からの移動値
				double diffX = e.getX() - prevMousePressPoint.getX();
				double diffY = e.getY() - prevMousePressPoint.getY();
				
				// スクロールバーの移動を決定
				BoundedRangeModel verticalModel = verticalBar.getModel();
				BoundedRangeModel horizontalModel = horizontalBar.getModel();
				
				// 単位幅を表示量から計算
				double xRate = horizontalModel.getMaximum() / getSize().getWidth();
				double yRate = verticalModel.getMaximum() / getSize().getHeight();
				
				// Set value 
				horizontalModel.setValue((int)(horizontalModel.getValue() - (diffX * xRate)));
				verticalModel.setValue((int)(verticalModel.getValue() - (diffY * yRate)));
			}
		});
		
		// 「別ダイアグラムに抽出」ボタン
		extractMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Set<Integer> selectedSequence = getModel().getSelectionModel().getSelectedSequenceIndex();
				Set<Called> selectedCalled = getModel().getSelectionModel().getSelectedCalled();
				BlockNode block = null;
				
				// A single selected sequence takes precedence over a single selected Called;
				// anything else, or a Called without children, does nothing.
				if (selectedSequence.size() == 1) {
					Sequence sequence = getModel().getSequence(selectedSequence.iterator().next());
					// シーケンスに対応するノードを選択
					Node node = sequence.getNode();
					// ノードの親ノードを取得
					Node parent = node.getParent();
					// ノードリスト
					CallTreeIterator it;
					// A node with no parent sits in the call tree's top node list, so that list is
					// walked instead.
					if (parent == null) {
						it = node.getCallTree().getTopNodeList().nodeIterator();
					} else {
						it = parent.nodeIterator();
					}
					// ノードを取得
					while (it.hasNext() && it.next() != node) {}
					
					block = new BlockNode(node.getCallTree());
					if (node instanceof CallNode) {
						block.setBlockName(((CallNode)node).getMethodName());
					}
					// The empty loop stopped right after returning node, so set puts the block at
					// node's place in its parent's or the top-level list, and node then becomes
					// the block's only child.
					it.set(block);
					block.addChild(node);
				}
				else if (selectedCalled.size() == 1) {
					Called called = selectedCalled.iterator().next();
					Node node = called.getCallSequence().getNode();
					// Extracting a call moves all of its children into one new block: the first
					// through set at its old place, the rest appended after it, and the block is
					// named after the first child when that is a call.
					if (node.hasChildren()) {
						CallTreeIterator it = node.nodeIterator();
						block = new BlockNode(node.getCallTree());
						
						Node first = it.nextNode();
						it.set(block);
						block.addChild(first);
						if (first instanceof CallNode) {
							block.setBlockName(((CallNode)first).getMethodName());
						}
						
						while (it.hasNext()) {
							block.addChild(it.nextNode());
						}
					}
				} else return;
				if (block == null) return;
				
				// The new tab is built from the block's children and titled with the block name,
				// which stays unset when the named node is not a CallNode; the block is then
				// flagged behind and the current model renewed.
				SequenceDiagramModel newModel = new SequenceDiagramModel(block.getChildren());
				SequenceDiagramTabbedPane.getInstance().addNewDiagram(newModel, block.getBlockName());
				block.setBehind(true);
				getModel().renew();
			}
		});
	}
	
	public SequenceDiagramCanvas(SequenceDiagramModel model) {
		this();
		setModel(model);
	}
	
	// Set of Sequence Diagram Adjuster
	public void setSequenceDiagramsAdjuster(DiagramsCanvasAdjuster adjuster) {
		this.adjuster = adjuster;
	}
	
	// Get model of this panel
	public SequenceDiagramModel getModel() {
		// The adjuster's model wins once an adjuster is set; the field only serves before that, as
		// filled by the model constructor.
		if (adjuster != null) return adjuster.getModel();
		return model;
	}
	
	/**
	 * Sizes the panel for one column per object plus one extra and one row per sequence plus one,
	 * e.g. 3 objects of width 100 with space 50 and margins 10 and 10 give 4 * 150 + 20 = 620
	 * pixels wide. Does nothing without both a model and an adjuster.
	 */
	public void resize() {
		// Counts are read while holding the model's lock, so they are not taken halfway through a
		// change made under that same lock.
		SequenceDiagramModel model = getModel();
		if (model == null || adjuster == null) return;
		
		// Set the sizes of the diagrams draw area
		synchronized(model) {
			//recalculate the size of canvas.
			int objectNum = model.getObjectNum();
			int sequenceNum = model.getSequenceNum();
			int objectsSpace = adjuster.getObjectSpace();
			int x = (objectNum + 1) * (adjuster.getObjectWidth() + objectsSpace)
							+ adjuster.getMargin().left + adjuster.getMargin().right;
			int y = (sequenceNum + 1) * adjuster.getSequenceSpace() + adjuster.getMargin().bottom;
			Dimension newSize = new Dimension(x, y);
			setPreferredSize(newSize);
		}
		
		revalidate();
		repaint();
	}
	
	// Draw this canvas
	public void paint(Graphics g) {
		// Hit lists are emptied before the adjuster and model checks, so a canvas that draws
		// nothing also has nothing clickable.
		super.paint(g);
		// 選択可能な位置情報をクリア
		for (Iterator<Collection<SelectableElement>> listIt = selectablePriorityList.iterator(); listIt.hasNext();) {
			listIt.next().clear();
		}
		
		if (adjuster == null) return;
		int objectSpace = adjuster.getObjectSpace();
		int objectWidth = adjuster.getObjectWidth();
		int sequenceSpace = adjuster.getSequenceSpace();

		SequenceDiagramModel model = getModel();
		if (model == null) return;
		
		synchronized(model) {
			Rectangle viewRange = getViewRange();
			
			// 実際の描画範囲
			int xStartIndex = ((int)viewRange.getX() - adjuster.getMargin().left - objectSpace) / (objectWidth + objectSpace);
			int xEndIndex = ((int)viewRange.getX() + (int)viewRange.getWidth() - adjuster.getMargin().left) / (objectWidth + objectSpace) - 1;
			int yStartIndex = (int)viewRange.getY() / sequenceSpace - 1;
			int yEndIndex = (int)viewRange.getHeight() / sequenceSpace + yStartIndex;
			if (xStartIndex < 0) xStartIndex = 0;
			if (xEndIndex > model.getObjectList().size() - 1) {
				xEndIndex = model.getObjectList().size() - 1;
			}
			if (yStartIndex < 0) yStartIndex = 0;
			if (yEndIndex > model.getSequenceList().size() - 1) {
				yEndIndex = model.getSequenceList().size() - 1;
			}
			
			// シーケンスを描画
			List<SelectableElement> selectables = SequenceDiagramDrawer.drawDiagram(model, adjuster, g, viewRange, viewRange);
			// The drawer returns the rectangles it drew; storing them here is what makes them
			// clickable until the next paint.
			for (Iterator<SelectableElement> it = selectables.iterator(); it.hasNext();) {
				addSelectableElement(it.next());
			}
		}
	}
	
	/**
	 * get view port range
	 */
	protected Rectangle getViewRange() {
		// The enclosing JScrollPane is searched for once, walking up the parents; its bars are
		// cached for later calls.
		if (verticalBar == null) {
			Component comp = this;
			while ( ((comp = comp.getParent()) != null) && !(comp instanceof JScrollPane) );
			if (comp != null) {
				verticalBar = ((JScrollPane)comp).getVerticalScrollBar();
				horizontalBar = ((JScrollPane)comp).getHorizontalScrollBar();
			}
		}
		
		Dimension size = getSize();
		if (verticalBar == null) {
			return new Rectangle(0, 0, (int)size.getWidth(), (int)size.getHeight());
		}
		// calclate range from scroll bar.
		BoundedRangeModel model = horizontalBar.getModel();
		// Scroll value and extent are fractions of the maximum mapped onto the canvas size: width
		// 2000, value 250, extent 500 and maximum 1000 give x 500 and width 1000.
		int x = (int) (size.width * ((double)model.getValue() / (double)model.getMaximum()));
		int width = (int) (size.width * ((double)model.getExtent() / (double)model.getMaximum()));
		model = verticalBar.getModel();
		int y = (int) (size.height * ((double)model.getValue() / (double)model.getMaximum()));
		int height = (int) (size.height * ((double)model.getExtent() / (double)model.getMaximum()));
		return new Rectangle(x, y, width, height);
	}
	
	/**
	 * Centres the view on an object column and a sequence row; an index out of range keeps that
	 * axis where it is, so -1 scrolls one axis only. Object indexes up to getObjectNum inclusive
	 * are accepted, sequence indexes only below getSequenceNum.
	 */
	public void scroll(int objectNum, int sequenceNum) {
		BoundedRangeModel verticalModel = verticalBar.getModel();
		BoundedRangeModel horizontalModel = horizontalBar.getModel();
		Dimension size = getSize();
		
		int scrollX;
		int scrollY;
		int objectSpace = adjuster.getObjectSpace();
		
		if (objectNum >= 0 && objectNum <= getModel().getObjectNum()) {
			// Pixel centre of the column: left margin 10, width 100, space 50 and objectNum 2 give
			// 10 + 50 + 2 * 150 = 360, then scaled into scroll units and moved back by half the
			// extent.
			int pointX = adjuster.getMargin().left + (adjuster.getObjectWidth() / 2) + objectNum * (adjuster.getObjectWidth() + objectSpace);
			scrollX = (int)(pointX / size.getWidth() * horizontalModel.getMaximum() - (horizontalModel.getExtent() / 2));
		}
		else scrollX = horizontalModel.getValue();
		if (sequenceNum >= 0 && sequenceNum < getModel().getSequenceNum()) {
			// Row position in pixels; no margin is added on this axis.
			int pointY = sequenceNum * adjuster.getSequenceSpace();
			scrollY = (int)(pointY / size.getHeight() * verticalModel.getMaximum() - (verticalModel.getExtent() / 2));
		}
		else scrollY = verticalModel.getValue();
		
		horizontalModel.setValue(scrollX);
		verticalModel.setValue(scrollY);
		
	}
	
	// Method from DataChangeListener. Call this method when model changed.
	public void dataChanged() {
		// Recalculate sizes
		resize();
		// Redraw
		repaint();
	}
	
	// Set Model 
	protected void setModel(SequenceDiagramModel model) {
		// The model must not be null, since listeners are registered on it at once; registration
		// goes to this model even though getModel prefers the adjuster's.
		this.model = model;
		model.addDataChangeListener(this);
		model.getSelectionModel().addSelectionListener(this);
		// Set the sizes of the diagrams draw area
		resize();
	}

	// 選択状態変更通知
	public void selectionChanged() {
		repaint();
	}
	
	// 選択可能な要素を追加する
	public void addSelectableElement(SelectableElement e) {
		// Priority is the list index, so it must lie from 0 to PRIORITY_NUM - 1.
		selectablePriorityList.get(e.getPriority()).add(e);
	}
}
