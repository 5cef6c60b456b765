/*
 * Hosts the log listing in a window: a scroll pane wrapping a split of the text area and its loop
 * canvas, a line-number panel below, and an Edit menu that opens the search dialog. Opening the
 * window binds it to the call tree of the selected sequence diagram and subscribes to that tree's
 * changes. Each change rebuilds the text area, the loop canvas and the line panel on the event
 * thread, and closing the window unsubscribes.
 */
package bralazo.logcompactor.gui;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.calltree.NodeList;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.utility.DataChangeListener;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class LogTextAreaFrame extends JFrame implements DataChangeListener 
{
	//serialVersionUID
	private static final long serialVersionUID = -7769822397400274966L;
	
	private final LogTextArea textArea;
	private final JScrollPane textScroll;
	private final JSplitPane split;
	private final LoopCanvas drawLoopCanvas;
	private final LineNumPanel linePanel;
	private final SearchDialog searchDialog;
	// 表示中のコールツリー（開いた時に選択中のダイアグラムのもの）
	private CallTree tree;
	
	public LogTextAreaFrame()
	{
		super("Trace Log");	

		Container cp = getContentPane();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cp.setLayout(gb);
		
		searchDialog = new SearchDialog(this);
		
		JMenu editMenu = new JMenu("Edit");
		final JMenuItem searchMenuItem = new JMenuItem("Search");
		editMenu.add(searchMenuItem);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(editMenu);

		setJMenuBar(menuBar);

		//メニュー処理
		searchMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				searchDialog.setVisible(true);
			}
		});
		
		
		// The preferred size here is 500 wide and 600 high.
		textArea = new LogTextArea(this, 500, 600);
		// The loop canvas sits in the same scrolled split as the text area, so both move with one
		// vertical scroll bar.
		drawLoopCanvas = new LoopCanvas(this, textArea);
		
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		split.setLeftComponent(textArea);
		split.setRightComponent(drawLoopCanvas);
		split.setDividerSize(2);
		
		textScroll = new JScrollPane();
		textScroll.getViewport().add(split);
		textScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		textScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Each scroll bar arrow step moves 100 pixels.
		textScroll.getVerticalScrollBar().setUnitIncrement(100);
		
		// Handing the scroll bar over directly means the text area's paint does not need to search
		// for an enclosing JScrollPane.
		textArea.setScrollBar(textScroll.getVerticalScrollBar());
		
		linePanel = new LineNumPanel();
		linePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		cons.fill = GridBagConstraints.BOTH;
		cons.gridwidth = 1;
		cons.gridheight = 1;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1.0;
		cons.weighty = 1.0;
		gb.setConstraints(textScroll, cons);
		
		cp.add(textScroll);
		
		// A weighty of 0 keeps the line panel at its preferred height, so extra vertical space
		// goes to the scroll pane in row 0.
		cons.gridy = 1;
		cons.weightx = 1.0;
		cons.weighty = 0.0;
		gb.setConstraints(linePanel, cons);
		cp.add(linePanel);
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * 選択中のダイアグラムのコールツリーでパネルを更新する
	 * </dd>
	 */
	public void renew()
	{
		// The rebuild is queued on the event thread, so dataChanged may call renew from any
		// thread. It uses the tree taken from the selected diagram when the frame was opened.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				NodeList nodes = tree.getTopNodeList();
				if(nodes != null){
					textArea.setNodeList(nodes);
					textArea.load();
					drawLoopCanvas.renew();
					
					linePanel.setMaxLine(tree.getMethodCallNum());
					// The maximum is the tree's method call count, while the current line is set
					// to half the display line count.
					linePanel.setNowLine(textArea.getLineCount()/2);
					
					textScroll.revalidate();
					textArea.repaint();
					drawLoopCanvas.repaint();
				}
			}
		});
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * setVisible
	 * </dd>
	 *
	 * @param b  表示するかどうか
	 */
	@Override
	public void setVisible(boolean b)
	{
		if(CallTreeManager.getInstance().getCallTreeNum()>0){
			// 開かれる場合
			if(!this.isVisible() && b){
				// Only an opening call made while at least one call tree exists binds a tree, and
				// each reopening picks the diagram selected at that moment.
				tree = SequenceDiagramTabbedPane.getInstance().getSelectedDiagram().getModel().getCallTree();
				tree.addDataChangeListener(this);
				renew();
				this.pack();
			}
			// 閉じられる場合（コールツリーが無い時に開かれた場合はリスナーも無い）
			else if(this.isVisible() && !b && tree != null){
				tree.removeDataChangeListener(this);
			}
		}
		super.setVisible(b);
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * スクロールバーの位置を変える
	 * </dd>
	 *
	 * @param position  移動するy座標
	 */
	public void scroll(int position)
	{
		double max = getSize().getHeight();
		// position is a y coordinate scaled by the frame height, not the text area height:
		// position 300 in a 600-pixel frame sets the bar to half its maximum.
		double rate = position / max;
		
		BoundedRangeModel model = textScroll.getVerticalScrollBar().getModel();
		int value = (int)(model.getMaximum() * rate);
		model.setValue(value);
		
		return;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * テキストエリアの表示を変える
	 * </dd>
	 *
	 * @param top  ノードリスト
	 */
	public void load(NodeList top)
	{
		// ノードリストをセットする
		textArea.setNodeList(top);
		// ノードリストからテキストを生成する
		textArea.load();
		
		// テキストエリアを再描画する
		textArea.repaint();
		
		// テキストエリアの行数を取得する
		int lineNum = textArea.getLineCount();
		// 行表示を操作する
		linePanel.setNowLine(lineNum);
		// Unlike renew, both the current and the maximum line are set to the display line count.
		linePanel.setMaxLine(lineNum);

		// ループを描画する
		drawLoopCanvas.renew();
		drawLoopCanvas.repaint();
		
		System.gc();
		
		textScroll.revalidate();
		
		return;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * トレース全体のテキストを用いてテキストを生成する
	 * </dd>
	 */
	public void load()
	{
		// Always shows the first call tree, not the one bound by setVisible.
		load(CallTreeManager.getInstance().getCallTree(0).getTopNodeList());
		return;
	}
	
	public void resetLineNum()
	{
		int line = textArea.getLineCount();
		linePanel.setMaxLine(line);
		linePanel.setNowLine(line);
	}
	
	protected LogTextArea getTextArea()
	{
		return textArea;
	}
	
	protected JScrollPane getScrollPane()
	{
		return textScroll;
	}
	
	@Override
	public void dataChanged()
	{
		// The listener is registered only while the window is open, so changes to the tree after
		// closing trigger no rebuild.
		renew();
	}
}
