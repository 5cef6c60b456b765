/*
 * Lays out one sequence diagram tab: an object header canvas above a scrollable diagram canvas,
 * both tied to one adjuster that holds the model. It also runs in-diagram search, remembering the
 * last text and target so F3 and Shift+F3 can repeat it downward or upward. A search starts next
 * to the current selection, selects the first match, scrolls the canvas to it and takes keyboard
 * focus so the next F3 reaches this panel's key listener.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.SequenceObject;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * シーケンスダイアグラムテーマごとのパネル
 */

public class SequenceDiagramPanel extends JPanel {
	
	private static final long serialVersionUID = 4389295298227145596L;
	/**
	 * The direction pair and the target pair below both reuse 0 and 1; they are separate value
	 * sets.
	 */
	public static final int DOWN_SEARCH = 0;
	public static final int UP_SEARCH = 1;
	public static final int SEARCH_METHOD = 0;
	public static final int SEARCH_OBJECT = 1;
	// 描画コンポーネント
	private final SequenceDiagramCanvas sdc;
	private final SequenceObjectCanvas soc;
	// 描画調整
	private DiagramsCanvasAdjuster adjuster;
	// パネル名
	private String name = "";
	
	// ********** 検索関連
	// 前回検索文字列
	private String prevSerchText;
	// 前回検索対象
	private int prevTarget = 0;
	
	protected SequenceDiagramPanel(SequenceDiagramModel model, String name) {
		sdc = new SequenceDiagramCanvas();
		soc = new SequenceObjectCanvas();
		adjuster = new DiagramsCanvasAdjuster();
		this.name = name;
		
		// ダイアグラムのスクロールバーの設定
		JScrollPane sdcScroll = new JScrollPane(sdc);
		sdcScroll.getVerticalScrollBar().setUnitIncrement(100);
		sdcScroll.getHorizontalScrollBar().setUnitIncrement(100);
		
		final JSplitPane sequenceSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		sequenceSplit.setDividerSize(2);
		sequenceSplit.setLeftComponent(soc);
		sequenceSplit.setRightComponent(sdcScroll);
		sequenceSplit.setResizeWeight(0.2);
		
		// Both canvases are handed to the one adjuster whose model this panel's getModel returns.
		adjuster.setDiagramCanvas(sdc);
		adjuster.setObjectCanvas(soc);
		setModel(model);
		
		// Sizes come from the tabbed pane singleton: the header gets the top margin plus the
		// object height plus 3 pixels, and the scroll area the tab height less 300.
		Dimension size = SequenceDiagramTabbedPane.getInstance().getSize();
		setPreferredSize(size);
		soc.setPreferredSize(new Dimension((int)size.getWidth(), adjuster.getMargin().top + adjuster.getObjectHeight() + 3));
		sdcScroll.setPreferredSize(new Dimension((int)size.getWidth(), (int)size.getHeight() - 300));

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		layout.setConstraints(sequenceSplit, c);
		add(sequenceSplit);
		
		// The canvas works out its visible range from the scroll bars while painting, so each
		// scroll change repaints it.
		sdcScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				sdc.repaint();
			}
		});
		sdcScroll.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				sdc.repaint();
			}
		});
		
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// F3 repeats the last search downward, Shift+F3 upward; the panel repaints after
				// any key.
				if (e.getKeyCode() == KeyEvent.VK_F3) {
					if (e.isShiftDown()) {
						search(UP_SEARCH);
					} else {
						search(DOWN_SEARCH);
					}
				}
				repaint();
			}
		});
	}

	public String getDiagramName() {
		return name;
	}
	
	public void setDiagramName(String name) {
		this.name = name;
	}
	
	public DiagramsCanvasAdjuster getAdjuster() {
		return adjuster;
	}
	
	public SequenceDiagramCanvas getSdc() {
		return sdc;
	}
	
	public SequenceObjectCanvas getSoc() {
		return soc;
	}
	
	public SequenceDiagramModel getModel() {
		return adjuster.getModel();
	}
	
	public void setModel(SequenceDiagramModel model) {
		adjuster.setModel(model);
	}
	
	/**
	 * 前回の検索文字列を取得
	 * @return 前回の検索文字列
	 */
	public String getPrevSerchText() {
		return prevSerchText;
	}
	
	/**
	 * 前回の検索対象を取得
	 * @return 前回の検索対象
	 */
	public int getPrevTarget() {
		return prevTarget;
	}
	
	/**
	 * 前回の検索設定に基づいてテーマ内検索
	 * @param direction 検索方向（上もしくは下）
	 */
	public void search(int direction) {
		// 前回の検索がなければ何もしない
		if (getPrevSerchText() == null) return;
		search(getPrevSerchText(), getPrevTarget(), direction);
	}
	
	/**
	 * テーマ内検索
	 * 指定された検索対象について指定された方向に順番に検索して
	 * 一致する項目のうち最初に見つかったものを選択状態にし、スクロールする
	 * @param text 検索文字列
	 * @param target 検索対象（シーケンスかオブジェクト）
	 * @param direction 検索方向（上もしくは下）
	 */
	public void search(String text, int target, int direction) {
		// Text and target are stored before searching, so even a search that finds nothing can be
		// repeated with F3.
		prevSerchText = text;
		prevTarget = target;
		
		SequenceDiagramModel model = getModel();
		
		int currentSelectedIndex;
		// Any other target stores the text and returns without searching.
		if (target == SEARCH_METHOD) {
			Set<Integer> indexes = model.getSelectionModel().getSelectedSequenceIndex();
			// 選択がなければテーマの先頭か終端を示すインデックスを指定
			if (indexes.isEmpty()) {
				// -1 going down, or the count going up, makes the scan cover every index.
				if (direction == DOWN_SEARCH) currentSelectedIndex = -1;
				else currentSelectedIndex = model.getSequenceNum();
			} else {
				// With several selected, whichever index the set yields first is the start point.
				currentSelectedIndex = indexes.iterator().next();
			}
			// The scan stops at the end without wrapping around; no match leaves selection and
			// scroll unchanged.
			if (direction == DOWN_SEARCH) {
				// 下方検索
				for (int i = currentSelectedIndex + 1; i < model.getSequenceNum(); i++) {
					Sequence sequence = model.getSequence(i);
					// Only call and block sequences are searched.
					if (sequence.getType() != Sequence.CALL && sequence.getType() != Sequence.BLOCK) continue;
					//メソッド名とパラメータを連結する
					StringBuilder sb = new StringBuilder();
					sb.append(sequence.getNode().getMethodName());
					sb.append(String.join(",", sequence.getNode().getArgmentTypeNames()));
					// Case-sensitive substring match on the method name followed by the argument
					// type names joined with commas.
					if (sb.toString().indexOf(text) == -1) continue;
					model.getSelectionModel().clearAllSelection();
					model.getSelectionModel().setSelectedSequence(i);
					// Scrolls to the column of the sequence's end object and to row i.
					sdc.scroll(sequence.getEnd().getIndex(), i);
					requestFocusInWindow();
					return;
				}
			} else {
				// 上方検索
				for (int i = currentSelectedIndex - 1; i >= 0; i--) {
					Sequence sequence = model.getSequence(i);
					if (sequence.getType() != Sequence.CALL && sequence.getType() != Sequence.BLOCK) continue;
					//メソッド名とパラメータを連結する
					StringBuilder sb = new StringBuilder();
					sb.append(sequence.getNode().getMethodName());
					sb.append(String.join(",", sequence.getNode().getArgmentTypeNames()));
					// Same match as the downward scan, e.g. method put with argument types int and
					// String gives putint,String, which the text int,S matches.
					if (sb.toString().indexOf(text) == -1) continue;
					model.getSelectionModel().clearAllSelection();
					model.getSelectionModel().setSelectedSequence(i);
					sdc.scroll(sequence.getEnd().getIndex(), i);
					requestFocusInWindow();
					return;
				}
			}
		} else if (target == SEARCH_OBJECT) {
			Set<Integer> indexes = model.getSelectionModel().getSelectedObjectIndex();
			// 選択がなければテーマの先頭か終端を示すインデックスを指定
			if (indexes.isEmpty()) {
				if (direction == DOWN_SEARCH) currentSelectedIndex = -1;
				else currentSelectedIndex = model.getObjectNum();
			} else {
				currentSelectedIndex = indexes.iterator().next();
			}
			if (direction == DOWN_SEARCH) {
				// 下方検索
				for (int i = currentSelectedIndex + 1; i < model.getObjectNum(); i++) {
					SequenceObject object = model.getObject(i);
					//ネームスペースとクラス名とオブジェクトIDを連結する
					StringBuilder sb = new StringBuilder();
					// Namespace, class name and ids are joined with no separator, so a text can
					// match across their boundaries.
					sb.append(object.getNameSpace());
					sb.append(object.getClassName());
					sb.append(object.getIds().toString());
					if (sb.toString().indexOf(text) == -1) continue;
					model.getSelectionModel().clearAllSelection();
					model.getSelectionModel().setSelectedObject(i);
					// scroll takes the 1-based object index, as the method search passes it. -1
					// leaves the vertical scroll position unchanged.
					sdc.scroll(i + 1, -1);
					requestFocusInWindow();
					return;
				}
			} else {
				// 上方検索
				for (int i = currentSelectedIndex - 1; i >= 0; i--) {
					SequenceObject object = model.getObject(i);
					//ネームスペースとクラス名とオブジェクトIDを連結する
					StringBuilder sb = new StringBuilder();
					sb.append(object.getNameSpace());
					sb.append(object.getClassName());
					sb.append(object.getIds());
					if (sb.toString().indexOf(text) == -1) continue;
					model.getSelectionModel().clearAllSelection();
					model.getSelectionModel().setSelectedObject(i);
					sdc.scroll(i + 1, -1);
					requestFocusInWindow();
					return;
				}
			}
		}
	}
}
