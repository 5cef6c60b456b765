/*
 * Renders a call tree as an indented text listing with a line-number gutter and framed blocks, and
 * lets the user select ranges, toggle a node's behind flag and search the text. load flattens the
 * node list through remake into strings, one NodeString per display line, plus a list of
 * BlockEntry frames. paint then draws only the lines inside the scroll bar's visible window. The
 * selection is a pair of line indexes shared by the mouse and key handlers, search and paint, with
 * -1 meaning none. charHeight is only known after the first paint, so sizing, scrolling and
 * click-to-line mapping depend on a paint having happened.
 */
package bralazo.logcompactor.gui;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.CallTreeManager;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class LogTextArea extends JPanel 
{
	private static final long serialVersionUID = -1321486880351403299L;
	/**
	 * Direction codes for search: only SERCH_DOWN searches downward, and any other value,
	 * SERCH_RISE included, searches upward.
	 */
	public static final int SERCH_DOWN = 0;
	public static final int SERCH_RISE = 1;
	/**
	 * Fill colour painted behind the selected line range.
	 */
	public static final Color selectionColor = new Color(204,204,255);
	public boolean packageSerch = true;
	public boolean classSerch = true;
	public boolean methodSerch = true;
	public boolean idSerch = true;
	public boolean argSerch = true;
	
	private NodeList nodeList;
	private LoopCanvas loopCanvas;
	
	/**
	 * Call index of the last CallNode visited by remake; paint sizes the line-number gutter from
	 * its digit count.
	 */
	private int maxIndex            = 0;
	/**
	 * Selected range as inclusive line indexes into strings; -1 means nothing is selected, and
	 * paint fills only when start is less than end.
	 */
	private int selectedStart       = -1;
	private int selectedEnd         = -1;
	/**
	 * One entry per display line, built by remake in tree order; each entry's start and end give
	 * the line range of the call or block it belongs to.
	 */
	private List<NodeString> strings = new ArrayList<NodeString>();
	/**
	 * Frames for BlockNodes, added in increasing order of start line, which lets drawBlock stop
	 * early.
	 */
	private List<BlockEntry> blocks  = new ArrayList<BlockEntry>();
	private Dimension defaultSize    = new Dimension(100, 100);
	private JScrollBar scrollBar     = null;
	
	private int charWidth  = 1;     // 初期値は1とし、paintで設定
	private int charHeight;         // 初期値は未設定で、paintで設定
	/**
	 * Indent step in characters per depth level, multiplied by charWidth to get pixel offsets.
	 */
	private int tabSize    = 1;
	/**
	 * Last key passed to search, reused by F3 through the no-argument searchDown and searchUp.
	 */
	private String searchText = null;

	
	//コンストラクタ
	public LogTextArea(final LogTextAreaFrame frame, int width, int height)
	{
		setPreferredSize(new Dimension(width, height));
		setMinimumSize(defaultSize);
		setBackground(Color.white);
		
		// A click maps to a one-based line by y/charHeight; a click below the last line leaves
		// node null and clears the selection. The button test compares the modifiers for exact
		// equality, so a click with Shift or Ctrl held matches neither branch. Focus is requested
		// afterwards so the key handler receives later arrow and F3 presses.
		addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						int y = e.getY();
						int line = y/charHeight+1;        // 選択されたテキストの行を調べる
						Node node = null;

						// 選択された行のノードを取得する
						NodeString string  = null;
						if(line<=strings.size()){
							string = strings.get(line-1);
							node = string.getNode();
						}

						// コールツリーが存在しない場合は何もしない
						if(CallTreeManager.getInstance().getCallTreeNum()<=0){return;}
						
						// nodeがnullの場合は存在しない行をクリックしたということ
						if(node == null){
							// 選択範囲を解除する
							setSelectedRange(-1, -1);
						}
						
						// nodeが存在する場合
						else{
							
							// マウスのクリック回数が1回の場合
							if(e.getClickCount() == 1){
								// マウスが左ボタンの場合
								if(e.getModifiers() == MouseEvent.BUTTON1_MASK){
									// 選択した行の範囲を記憶する
									setSelectedRange(string.getStart(), string.getEnd());
								}
								
								// マウスが右ボタンの場合
								else if(e.getModifiers() == MouseEvent.BUTTON3_MASK){
									// 選択範囲を解除する
									setSelectedRange(-1, -1);
								}
								
							}
							// マウスのクリック回数が2回の場合
							else if(e.getClickCount() == 2){
								// 選択したノードのbehaindフラグを反転する
								node.setBehind(!node.isBehind());
								
								// The whole listing is rebuilt from the node list, so any
								// NodeString obtained before this call is stale.
								load();                   // 書き換えられたテキストで、LogTextAreaを再描画
								loopCanvas.renew();       // 書き換えられたテキストで、LoopCanvasを再描画
								
								// この行のメソッドを選択状態にする
								int start = getSelectedStart();
								// The line is fetched again because load replaced every entry; the
								// selection keeps its old start and ends at the new entry's end.
								string = strings.get(line-1);
								setSelectedRange(start, string.getEnd());
								
								// LogTextAreaの大きさを将来サイズに変更
								resize();
								// resize changes the preferred height, so the enclosing scroll
								// pane must revalidate to update its scroll bar range.
								frame.getScrollPane().revalidate();
							}
							
						}
						
						// LogTextAreaを再描画
						requestFocusInWindow();
						repaint();
						
						// LooopCanvasを再描画
						loopCanvas.repaint();
					}
				});
		
		// Arrow keys move the selection as whole ranges: Down goes to the next call start line
		// after the selection end, Up to the range of the line just above the selection, Left to
		// the nearest earlier line whose node is the caller, and Right to the line after the
		// selection start. Left returns unchanged if the walk back reaches -1 without finding the
		// caller. F3 repeats the last search, upward with Shift. Each branch scrolls only when the
		// new line is outside the visible window.
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				int index = 0;
				NodeString nstr;

				// ↓を押した場合の処理
				if(e.getKeyCode() == KeyEvent.VK_DOWN){
					// 選択行の末尾行を取得する
					index = getSelectedEnd();
					
					// 末尾の行が存在しない場合はなにもしない 
					if(LogTextArea.this.getStrings().size()<= index || index < 0){return;}
					
					// 選択中の次のメソッドの開始行を探す
					while(true){
						// 一行下に行く
						index ++;
						
						// 次の行が存在しない場合
						if(LogTextArea.this.getStrings().size()<= index ){return;}
						
						// 次の行を取得する
						nstr = LogTextArea.this.getStrings().get(index);
						// 次のノードが存在し、開始行だった場合はループを抜ける
						if(nstr.getType() == NodeString.START){break;}
					}
					
					// 次の行のメソッドを選択状態にする
					LogTextArea.this.setSelectedRange(nstr.getStart(), nstr.getEnd());
					// 次の行が可視範囲出ない場合、可視範囲内に移動する
					if(!isInViewRange(index+1)){
						int size = nstr.getEnd() - nstr.getStart() +1 ; 
						int viewLine = getViewLineNum();
						if(size <= viewLine){
							scroll(index+size-viewLine);
						}else{
							scroll(index);
						}
					}
				}
				// ↑を押した場合の処理
				else if(e.getKeyCode() == KeyEvent.VK_UP){
					// 選択候補のインデックスに転送
					index = getSelectedStart()-1;
					// インデックスが存在しない範囲の場合は処理しない
					if(LogTextArea.this.getStrings().size()<= index || index < 0){return;}
					
					// 次の行を含むテキストを取得する
					nstr = LogTextArea.this.getStrings().get(index);
					// テキストを選択状態にする
					LogTextArea.this.setSelectedRange(nstr.getStart(), nstr.getEnd());
					
					// 選択状態の行が可視範囲でない場合、可視範囲に移動する
					index = nstr.getStart() - 1 ;
					// index is the line above the new selection's start, so the scroll leaves one
					// line of context above it.
					if(!isInViewRange(index)){
						scroll(index);
					}
				}
				// ←を押した場合の処理
				else if(e.getKeyCode() == KeyEvent.VK_LEFT){
					// 選択中のメソッドのインデックスを取得する
					index = getSelectedStart();
					// インデックスが存在しない場合は処理しない
					if(LogTextArea.this.getStrings().size()<= index || index < 0){return;}
					
					// 選択中のテキストを取得する
					nstr = LogTextArea.this.getStrings().get(index);
					// テキストに対応するノードを取得する
					Node node = nstr.getNode();
					// 呼び出し元のノードを取得する
					Node parent = node.getParent();
					// 呼び出し元がnullの場合は呼び出し元は不明なので処理しない
					if(parent == null){return;}
					
					// 呼び出し元が存在する場合、呼び出し元を含むテキストを探す
					while(true){
						// インデックスを一つずらし、次の行を含むテキストを取得する
						index--;
						// インデックスが存在しない場合は処理しない
						if(index < 0){return;}
						
						// テキストを取得する
						nstr = LogTextArea.this.getStrings().get(index);
						// テキストに対応するノードを取得する
						node = nstr.getNode();
						//　対応するノードが呼び出し元と等しい場合はループを抜ける
						if(node == parent){break;}
					}
					// 呼び出し元を含むテキストを選択状態にする
					LogTextArea.this.setSelectedRange(nstr.getStart(), nstr.getEnd());
					
					// 選択状態の行が可視範囲でない場合、可視範囲に移動する
					if(!isInViewRange(index)){
						scroll(index);
					}
				}
				// →を押した場合の処理
				else if(e.getKeyCode() == KeyEvent.VK_RIGHT){
					// 選択中のメソッドの次の行のインデックスを取得する
					index = getSelectedStart() + 1;
					// インデックスが存在しない場合は処理しない
					if(LogTextArea.this.getStrings().size()<= index || index < 0){return;}
					
					// テキストを取得する
					nstr = LogTextArea.this.getStrings().get(index);

					// テキストを選択状態にする
					LogTextArea.this.setSelectedRange(nstr.getStart(), nstr.getEnd());
					// 選択状態の行が可視範囲でない場合、可視範囲に移動する
					if(!isInViewRange(index+1)){
						// Same scroll rule as the Down key: a call that fits the view ends at its
						// bottom line, and a taller one starts at the top.
						int size = nstr.getEnd() - nstr.getStart() +1 ; 
						int viewLine = getViewLineNum();
						if(size <= viewLine){
							scroll(index+size-viewLine);
						}else{
							scroll(index);
						}
					}
				}
				// F3を押した場合の処理
				else if(e.getKeyCode() == KeyEvent.VK_F3){
					if(e.isShiftDown()){
						// 上方向に検索する
						searchUp();
					}
					else{
						// 下方向に検索する
						searchDown();
					}
				}
				
				// Handled keys end here with a repaint; the early returns above happen before any
				// selection change, so they leave nothing to redraw.
				repaint();
			}
		});
		
		// Only the node list of call tree 0 is taken here; strings stay empty until load is
		// called.
		if(CallTreeManager.getInstance().getCallTreeNum()<=0){return;}
		nodeList =  CallTreeManager.getInstance().getCallTree(0).getTopNodeList();
	}
	
	protected void setLoopCanvas(LoopCanvas loop){
		loopCanvas = loop;
	}
	
	public void setNodeList(NodeList list)
	{
		nodeList = list;
	}
	
	public NodeList getNodeList()
	{
		return nodeList;
	}
	
	public List<NodeString> getStrings()
	{
		return strings;
	}
	
	//// initial or renew
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * ノードリストからテキストリストを生成する
	 * </dd>
	 */
	public void load()
	{
		// テキストリストをクリアする
		clear();

		// ノードリストを取得する
		NodeList nodes = getNodeList();
		
		// ノードリストが存在する場合
		if(nodes != null){
			// ノードリストからテキストリストを生成する
			remake(getNodeList(), getStrings(), 0);
		
			// LogTextAreaの大きさを正しく設定をする
			resize();
			
			revalidate();
		}
		
		return;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * ノードリストからテキストリストを生成する
	 * </dd>
	 *
	 * @param list  ノードリスト
	 * @param strings  テキストリスト
	 * @param callDepth  呼び出し階層
	 */
	private void remake(NodeList list, List<NodeString> strings, int callDepth)
	{
		// ノードリストを取得する
		CallTreeIterator it = list.nodeIterator();
		
		// ノードリストが終わるまで、各ノードに対して以下の処理を行う
		while(it.hasNext()){
			// ノードを取得する
			Node node = it.next();
			
			// ノードのクラスがCallNodeの場合
			if(node instanceof CallNode){
				// ノードをコールノードにキャストする
				CallNode call = (CallNode)node;
				// テキストリストの現在のサイズを取得する
				int start = strings.size();
				
				// コールノードの開始行に対するテキストを生成し、テキストリストに追加する
				NodeString entry = new NodeString(call.getStartString(), call, start, start,
										call.getCallIndex(), NodeString.START, callDepth);
				// The start line's end is still a placeholder equal to start; it is set once the
				// children are laid out.
				strings.add(entry);
				
				// 最大インデックスをコールノードのコールインデックスに設定する
				maxIndex = call.getCallIndex();

				// コールノードが持つノードリストを処理する
				remake(node.getChildren(), strings, callDepth+1);

				// テキストリストの現在のサイズを取得する
				int end = strings.size();
				// 開始行のテキストに終了位置を設定する
				entry.setEnd(end);
				
				// コールノードの終了行に対するテキストを生成し、テキストリストに追加する
				NodeString endStr =  new NodeString(call.getEndString(), call, start, end, 
										-1, NodeString.END, callDepth);
				strings.add(endStr);
				
			}
			// ノードのクラスがループノードの場合
			else if(node instanceof LoopNode){
				// ループノードが持つノードリストを処理する
				remake(node.getChildren(), strings, callDepth);
			}
			// ノードのクラスがBlockノードの場合
			else if(node instanceof BlockNode){
				// テキストリストの現在のサイズを取得する
				int start = strings.size();
				// 空のStringBufferを生成する
				StringBuffer buffer = new StringBuffer();

				// 描画用ブロックエントリーを生成し、ブロックリストに追加する
				BlockEntry blockEntry = new BlockEntry(start+1,0,callDepth);
				// Block frame coordinates are one higher than line indexes. With the empty top
				// line at index start, the frame start of start+1 puts the top edge at
				// (start+0.5)*charHeight in drawBlock, the middle of that empty line.
				blocks.add(blockEntry);
				
				// Blockノードの先頭の行に対するテキストを生成し、テキストリストに追加する
				NodeString top = new NodeString(buffer.toString(),node,start,0,-1,NodeString.NONE,callDepth);
				// Top and bottom block lines carry empty text and type NONE, so they only reserve
				// room for the frame; drawString prints nothing for them because this branch is
				// reached only for non-CallNode nodes.
				strings.add(top);

				// Blockノードが持つノードリストを処理する
				remake(node.getChildren(), strings, callDepth);

				// テキストリストの現在のサイズを取得する
				int end = strings.size();
				// 描画用ブロックエントリーに終了テキストの位置を設定する
				blockEntry.setEnd(end+1);
				// Blockノードの先頭の行のテキストに終了位置を設定する
				top.setEnd(end);
				// Blockノードの終了テキストを生成し、テキストリストに追加する
				NodeString last = new NodeString(buffer.toString(),node,start,end,-1,NodeString.NONE,callDepth);
				// end is the index this last line takes, so both block lines carry start..end: a
				// block starting at 10 with three child lines gives 10..14.
				strings.add(last);
			}
		}
		return;
	}
	
	/**
	 * Only the line and block lists are emptied; maxIndex and the selection keep their values.
	 */
	public void clear()
	{
		strings.clear();
		blocks.clear();
	}
	
	public int getLineCount()
	{
		return strings.size();
	}
	
	//// initial or renew
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * LogTextAreaの大きさをちゃんと設定する
	 * </dd>
	 * 
	 * <dt><b>前処理</b></dt>
	 * LogTextAreaに記載されているテキストはあらかじめ決まっている
	 * 
	 * <dt><b>後処理</b></dt>
	 * LogTextAreaの大きさは、ちゃんと指定されている
	 */
	public void resize()
	{
		// LogTextAreaの大きさを生成する
		Dimension size = new Dimension((int)getSize().getWidth(), charHeight * strings.size() + 5);
		
		// LogTextAreaの大きさを設定する
		setSize(size);
		// Height is charHeight per line plus 5 pixels, so 200 lines at 15 pixels give 3005, and
		// the width is kept. Before the first paint charHeight is 0, so the height stays 5 until
		// paint calls resize again.
		setPreferredSize(size);
		// スクロールバーを新しく設定し直す
		revalidate();
		
		return;
	}
	
	public void setScrollBar(JScrollBar scrollBar)
	{
		this.scrollBar = scrollBar;
	}
	
	public JScrollBar getScrollBar()
	{
		return scrollBar;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * LogTextAreaのスクロールバーの位置を設定する
	 * </dd>
	 *
	 * @param nstrIndex  変更するメソッドのインデックス
	 */
	public void scroll(int nstrIndex)
	{
		// LogTextAreaの高さを取得する
		double max = getSize().getHeight();
		// 変更したいテキストの開始位置とLogTextAreaの高さの比をとる
		double rate = (nstrIndex * charHeight) / max;
		// スクロールバーのモデルを取得する
		BoundedRangeModel model = getScrollBar().getModel();
		
		// スクロールバーのモデルの最大値と比から移動先を算出する
		int value = (int)(model.getMaximum() * rate);
		// スクロールバーのモデルにセットする
		model.setValue(value);
		// スクロールバーが移動先の可視範囲を含むように表示方法を再設定する
		revalidate();
		
		return;
	}
	
	protected boolean isInViewRange(int nstrIndex)
	{
		BoundedRangeModel model = getScrollBar().getModel();
		double lineCount = getStrings().size();
		if(lineCount == 0){return false;}
		
		double rate = (nstrIndex + 1) / lineCount;
		int value = model.getValue();
		int extent = model.getExtent();
		double max = model.getMaximum();
		if(max == 0){return false;}
		
		if(rate >= value/max && rate <= (value+extent)/max){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Visible line count is the panel height in lines times the visible share of the scroll range:
	 * 3000 pixels at 15 per line is 200 lines, and extent/max of 0.1 gives 20.
	 */
	protected int getViewLineNum()
	{
		BoundedRangeModel model = getScrollBar().getModel();
		double rate = (double)model.getExtent() / model.getMaximum();
		return (int)(getSize().getHeight()/getCharHeight() * rate); 
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * 画面ペイント用関数
	 * </dd>
	 */
	@Override
	public void paint(Graphics g)
	{
		// 親クラスの描画を行う
		super.paint(g);
		
		// もし、初期値であった場合（一度も設定されたことのないフォントサイズの場合）
		if(charHeight <= 1){
			// フォントのサイズを取得する
			charHeight = g.getFontMetrics().getHeight();
			charWidth  = g.getFontMetrics().charWidth('1');
			// LogtextAreaのサイズを再設定する
			resize();
		}
		
		// スクロールバーが存在しない場合
		if(scrollBar == null){
			// When no scroll bar was set, it is found once by walking up to the nearest
			// JScrollPane ancestor.
			Component comp = this;
			// 自身の親をたどり、親がスクロールペインだった場合にそのスクロールバーを取得する
			while((comp = comp.getParent()) != null && !(comp instanceof JScrollPane));
			if(comp != null){
				scrollBar = ((JScrollPane)comp).getVerticalScrollBar();
			}
		}
		// LogTextAreaの大きさを取得する
		Dimension size = getSize();

		int maxLineNumDigit = 1; // 最大桁数
		int y, height;
			// スクロールバーが存在しない場合
			if(scrollBar == null){
				y = 0;
				height = (int)size.getHeight();
			}
			// スクロールバーが存在する場合
			else{
				BoundedRangeModel model = scrollBar.getModel();
				// The visible pixel window is the panel height scaled by the scroll ratios: height
				// 3000, value 300, extent 150 and max 1500 give y 600 and height 300.
				y = (int)(size.height * ((double)model.getValue()/(double)model.getMaximum()));
				height = (int)((double)model.getExtent() / (double)model.getMaximum() * size.height);
			}
			// 最大桁数計算
			if(!strings.isEmpty()){
				// Gutter width in characters is the digit count of maxIndex plus one, so maxIndex
				// 250 gives 4.
				maxLineNumDigit = Integer.toString(maxIndex).length()+1;
			}

		int minLine = y/charHeight;
		int maxLine = (y + height)/charHeight + 1;

		// selectedStartが-1(つまり選択していない場合)以外は選択範囲を塗る
		if(selectedStart < selectedEnd){
			g.setColor(selectionColor);
			// The fill spans selectedStart to selectedEnd inclusive, shifted 3 pixels down, across
			// the full panel width.
			g.fillRect(0, selectedStart*charHeight+3, (int)getSize().getWidth(), (selectedEnd-selectedStart+1)*charHeight);	
		}

		g.setColor(Color.BLACK);
		// Gutter separator at the gutter width plus 8 pixels, drawn only over the visible window.
		g.drawLine(maxLineNumDigit * charWidth + 8, y, maxLineNumDigit * charWidth + 8,y + height);

		for(int i = minLine; i < maxLine; ++ i){
			if(i < strings.size()){
				drawString(g, i, maxLineNumDigit);
			}
			else{
				break;
			}
		}
		
		// Frames are drawn after the text, so they sit on top of it.
		drawBlock(g, minLine, maxLine, maxLineNumDigit);

		return;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * ブロック（四角い枠）を描画する
	 * </dd>
	 *
	 * @param g  グラフィクス
	 * @param minLine  画面に表示されている一番上のテキストの行インデックス
	 * @param maxLine  画面に表示されているいちばん下にあるテキストの行インデックス
	 * @param maxDigit  一行の最大桁数
	 */
	private void drawBlock(Graphics g, int minLine, int maxLine, int maxDigit)
	{
		// Frames start 10 pixels past the gutter and shift right by the entry's indent times
		// tabSize characters.
		int xBase = maxDigit * charWidth + 10;
		// 描画用ブロックエントリーのリストをループする
		Iterator<BlockEntry> it = blocks.iterator();
		// blocks is in increasing start order, so the first frame starting below maxLine ends the
		// loop.
		while(it.hasNext()){
			// 描画用ブロックエントリーを取得する
			BlockEntry entry = it.next();
			// ブロックの開始位置を取得する
			int start = entry.getStart();
			if(start==1)start=1;
			// ブロックの終了位置を取得する
			int end = entry.getEnd();
			
			// ブロックの開始位置が表示範囲外の場合は描画を中止して終了
			if(start > maxLine){break;}
			// ブロックの終了位置が表示範囲の上端以降にある場合にブロックを描画する
			if(end >= minLine){
				// そのブロックが存在する場所の最大幅を取得する
				int width = 0;
				// Frame width is that of the widest line inside it, each line measured as its
				// leading tabs beyond the block indent plus the pixel width of its text.
				for(int i=start;i<end;++i){
					String str = null;
					try{
						str = strings.get(i).getString();
					}
					catch(Exception e){}
					// テキストのタブ数を調べる
					int tmpWidth = (checkTabNum(str) - entry.getIndent()) * tabSize * charWidth + g.getFontMetrics().stringWidth(str);
					if(tmpWidth > width){
						width = tmpWidth;
					}
				}
				// ブロックの開始位置と終了位置を四角で描画する
				g.drawRect(xBase + entry.getIndent() * tabSize * charWidth,(int)((start - 0.5) * charHeight),
							width + 20,(int)((end - start + 0.5) * charHeight));
			}
		}
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * テキストを描画する
	 * </dd>
	 *
	 * @param g  グラフィクス
	 * @param line  テキストの行インデックス
	 * @param maxDigit  一行のテキストの最大桁数
	 */
	private void drawString(Graphics g, int line, int maxDigit) 
	{
		// 描画するテキストを取得する
		NodeString nstr = strings.get(line);

		// 行番号を描画する
		drawLineNumber(g, line, nstr.getIndex(), maxDigit);

		// テキストを描画する
		Node node = nstr.getNode();
		// Only call lines print text, and block lines get only their frame. Text starts 13 pixels
		// past the gutter, indented by depth times tabSize characters, on baseline
		// (line+1)*charHeight.
		if(node instanceof CallNode){
			String str = nstr.getString();
			g.setColor(nstr.getColor());
			int tabNum = nstr.getDepth();
			g.drawString(str, maxDigit * charWidth + 13 + tabNum * tabSize * charWidth, (line + 1) * charHeight);
		}
			
		return;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * 行番号を描画する
	 * </dd>
	 *
	 * @param g  グラフィクス
	 * @param line  テキストの行インデックス
	 * @param num  テキストのインデックス
	 * @param maxDigit  一行のテキストの最大桁数
	 */
	private void drawLineNumber(Graphics g, int line, int num, int maxDigit)
	{
		// テキストのインデックスが-1の場合は描画中止
		if(num == -1){
			return;
		}
		// テキストインデックスを文字列にして取得する
		String lineNum = String.valueOf(num);
		// テキストインデックスの桁数を取得する
		int digit = lineNum.length();
		// テキストを描画する
		g.setColor(Color.BLACK);
		// Numbers are right-aligned in the gutter: with maxDigit 4, the number 37 starts two
		// character widths in, after a 5-pixel margin.
		g.drawString(lineNum, (maxDigit - digit)* charWidth+5, (line + 1) * charHeight);

		return;
	}
	
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * 指定したテキストのタブ数を調べる
	 * </dd>
	 *
	 * @param str  指定したテキスト
	 *
	 * @return タブ数
	 */
	private int checkTabNum(String str)
	{
		// Counts leading tab characters only; an empty string gives 0.
		int i,size = str.length();
		for(i = 0;i<size;++i){
			if(str.charAt(i) != '\t'){
				break;
			}
		}
		return i;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	protected void setSelectedStart(int line)
	{
		selectedStart = line;
	}
	private int getSelectedStart()
	{
		return selectedStart;
	}

	protected void setSelectedEnd(int line)
	{
		selectedEnd = line;
	}
	protected int getSelectedEnd()
	{
		return selectedEnd;
	}

	protected void setSelectedRange(int start, int end)
	{
		setSelectedStart(start);
		setSelectedEnd(end);
		return;
	}

	protected int getCharHeight()
	{
		return charHeight;
	}

	public int getMaxIndex()
	{
		return maxIndex;
	}

	// 文字列検索
	/**
	 * <dt><b>機能</b></dt>
	 * <dd>
	 * 指定した文字列の表示テキストを検索する
	 * </dd>
	 *
	 * @param key  検索する文字列
	 * @param startLine  検索始めるテキストのインデックス
	 * @param direction  検索する方向（テキストの表示の方向は下方向であることに注意!!）
	 * 				   SERCH_DOWN(0)  : 下方向
	 * 				   それ以外        : 上方向
	 *
	 * @return 検索されたテキストのインデックス
	 */
	public int search(String key, int startLine, int direction)
	{
		// A null key returns -1 without touching the selection, so F3 before any search does
		// nothing.
		if(key == null){return -1;}
		if(startLine < 0){startLine = 0;}
		
		// The key is stored before searching, so F3 repeats it even when this search finds
		// nothing.
		searchText = key;
		
		if(direction == SERCH_DOWN){
			int size = getStrings().size();
			for(int i = startLine; i < size; i++){
				NodeString nst = getStrings().get(i);
				boolean result = false;
				// Matching is a case-sensitive substring test on the line's text.
				if(nst.getString().indexOf(key) != -1){
					result = true;
				}
				
				if(result){
					// The hit is selected together with its range end, so a hit on a call's start
					// line selects the whole call.
					setSelectedRange(i, nst.getEnd());
					if(!isInViewRange(i)){
						scroll(i);
					}
					repaint();
					return i;
				}
			}
			return -1;
		}
		// ↑方向（上方向）
		for(int i = Math.min(startLine, getStrings().size() - 1); i >= 0; i--){
			NodeString nst = getStrings().get(i);
			boolean result = false;
			if(nst.getString().indexOf(key) != -1){
				result = true;
			}
			
			if(result){
				setSelectedRange(i, nst.getEnd());
				if(!isInViewRange(i)){
					scroll(i);
				}
				repaint();
				return i;
			}
		}
		
		return -1;
	}
	
	public int searchDown(String key)
	{
		return search(key, getSelectedStart() + 1, SERCH_DOWN);
	}
	
	public int searchDown()
	{
		return search(searchText, getSelectedStart() + 1, SERCH_DOWN);
	}
	
	public int searchUp(String key)
	{
		return search(key, getSelectedStart() - 1, SERCH_RISE);
	}
	
	public int searchUp()
	{
		return search(searchText, getSelectedStart() - 1, SERCH_RISE);
	}
}
