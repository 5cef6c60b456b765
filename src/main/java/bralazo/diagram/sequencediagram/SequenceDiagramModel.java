/*
 * Builds the data for a sequence diagram (lifeline objects, call and return sequences, loop ranges
 * and block ranges) from a call tree, from a single node, or from a node list. renew() clears the
 * scratch state and has the object map group call nodes into SequenceObjects under the pre-object
 * filters. It then walks the nodes depth first through the two makeSequenceModel overloads, which
 * append sequences in order and record loops and blocks by their index ranges. The scratch lists
 * and maxima are then swapped into the published fields under the model lock, and listeners are
 * notified. Except when built from a CallTreeGroup, the model registers with its call tree, so
 * each change there causes a full rebuild.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.diagram.sequencediagram.filter.IMethodFilter;
import bralazo.diagram.sequencediagram.filter.IPreObjectFilter;
import bralazo.utility.DataChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public class SequenceDiagramModel implements DataChangeListener {
	
	private List<DataChangeListener> dataChangeListeners = new LinkedList<DataChangeListener>();
	
	private CallTree callTree;
	private Node targetNode;
	private NodeList targetNodeList;
	
	private SequenceSelectionModel selectionModel = new SequenceSelectionModel();
	
	private List<IPreObjectFilter> preObjectFilterList = new LinkedList<IPreObjectFilter>();
	private List<IMethodFilter> preMethodFilterList = new LinkedList<IMethodFilter>();
	
	private List<SequenceObject> objectList;
	private List<Sequence> sequenceList;
	private List<SequenceLoop> loopList;
	private List<SequenceBlock> blockList;
	
	/**
	 * Scratch results filled during a build; reflectNewData swaps them in as a whole, so the
	 * synchronized getters never read a half-built set.
	 */
	private List<SequenceObject> tmpObjectList;
	private List<Sequence> tmpSequenceList;
	private List<SequenceLoop> tmpLoopList;
	private List<SequenceBlock> tmpBlockList;
	
	private int tmpMaxLoopDepth;
	private int tmpMaxCallStackLevel;
	private int tmpMaxBlockDepth;
	
	private int maxLoopDepth = 0;
	private int maxBlockDepth = 0;
	private int maxCallStackLevel = 0;
	
	private ObjectMap objectMap = new ObjectMap();
	/**
	 * Holds the call parent of each enclosing loop while that loop's children are walked; it is
	 * used to count nesting of loops on the same object.
	 */
	private Stack<SequenceObject> loopStack = new Stack<SequenceObject>();
	
	/**
	 * Index the next sequence will take; every append to tmpSequenceList increments it, so during
	 * a build it stays equal to that list's size.
	 */
	private int sequenceCount = 0;
	
	public SequenceDiagramModel(CallTree callTree){
		this.callTree = callTree;
		// Registering before the first build means later tree changes rebuild this model through
		// dataChanged.
		callTree.addDataChangeListener(this);
		
		renew();
	}
	
	public SequenceDiagramModel(Node targetNode){
		this.targetNode = targetNode;
		this.callTree = targetNode.getCallTree();
		callTree.addDataChangeListener(this);
		
		renew();
	}
	
	public SequenceDiagramModel(NodeList targetNodeList){
		this.targetNodeList = targetNodeList;
		this.callTree = targetNodeList.getCallTree();
		callTree.addDataChangeListener(this);
		
		renew();
	}
	
	public SequenceDiagramModel(CallTreeGroup group){
		// A group supplies no tree, node or list here, so renew returns before building anything.
		renew();
	}
	
	public void renew(){
		// With no target node, no target list and no top node list there is nothing to walk, so
		// the published lists keep their previous values and no listener is notified.
		if(targetNodeList == null && targetNode == null && 
				(callTree == null || callTree.getTopNodeList() == null)){
			return;
		}
		
		// Cleared before anything is rebuilt, so no selection carries over into the new build.
		getSelectionModel().clearAllSelection();
		
		tmpLoopList = new ArrayList<SequenceLoop>();
		tmpObjectList = new ArrayList<SequenceObject>();
		tmpSequenceList = new ArrayList<Sequence>();
		tmpBlockList = new ArrayList<SequenceBlock>();
		
		tmpMaxLoopDepth = 0;
		tmpMaxBlockDepth = 0;
		tmpMaxCallStackLevel = 0;
		
		loopStack.clear();
		objectMap.clear();
		
		sequenceCount = 0;
		
		NodeList nodes = null;
		Node node = null;
		
		// A target node takes priority over a target list, and a target list over the whole tree's
		// top list.
		if(targetNode != null){
			node = targetNode;
			// Grouping must come first, because makeSequenceModel looks each CallNode up in
			// objectMap and skips calls that have no object.
			objectMap.makeObjectGroupes(node, preObjectFilterList);
			makeSequenceModel(node, null, loopStack, 0);
		} else if(targetNodeList != null || callTree != null){
			if(targetNodeList != null){
				nodes = targetNodeList;
			} else {
				nodes = callTree.getTopNodeList();
			}
			
			objectMap.makeObjectGroupes(nodes, preObjectFilterList);
			
			makeSequenceModel(nodes, null, loopStack, 0);
		}

		// Published before listeners are fired, so their callbacks read the new data.
		reflectNewData();
		
		fireDataChange();

	}
	
	
	private void makeSequenceModel(
			NodeList list,
			SequenceObject callParent,
			Stack<SequenceObject> loopStack,
			int blockDepth){
		CallTreeIterator it = list.nodeIterator();
		while(it.hasNext()){
			Node node = it.next();
			makeSequenceModel(node,callParent,loopStack,blockDepth);
		}
	}

	private void makeSequenceModel(
			Node node,
			SequenceObject callParent,
			Stack<SequenceObject> loopStack,
			int blockDepth){
		
		if(node instanceof CallNode){
			CallNode call = (CallNode)node;
			
			// A call with no object in the map is dropped together with its whole subtree.
			SequenceObject object = objectMap.get(call);
			
			if(object == null) return;
	
			// 段階的にオブジェクトリストに埋め込んで行くための処理
			if(call.isConstructor() && object.getMadeIndex() == 0){
				// Only a constructor seen before the object is marked as made renames it, and
				// renewClassName does nothing once the object is not renewable.
				object.renewClassName(call);
			}
			
			Sequence newSequence;
			
			// 再起呼出かどうか
			if(call.isRecursive() && !call.hasChildren()){
				// A recursive call with no children becomes a BLOCK sequence and never touches the
				// object's activation stack; every other call is a CALL.
				newSequence = new Sequence(call,callParent,object,Sequence.BLOCK,sequenceCount);
			} else {
				newSequence = new Sequence(call,callParent,object,Sequence.CALL,sequenceCount);
			}
			
			// フィルタをかける(順番注意)
			int filtered = IMethodFilter.NOT_FILTERING;
			// The strongest result wins: each filter's value replaces the current one only if it
			// is larger, and the loop stops early once FILTER_ALL is reached.
			Iterator<IMethodFilter> it = preMethodFilterList.iterator();
			while(it.hasNext()){
				IMethodFilter filter = it.next();
				int tmp = filter.filter(newSequence);
				
				if(tmp > filtered){
					filtered = tmp;
				}
				
				if(filtered == IMethodFilter.FILTER_ALL) break;
			}
			
			// The call itself vanishes, but its children are still walked, attached to this call's
			// parent at the same block depth.
			if(filtered == IMethodFilter.FILTER_ONLY){
				// >>> このメソッドを省略
				// 子ノードを自分の親の子ノードとして処理を続行
				makeSequenceModel(node.getChildren(),callParent,loopStack,blockDepth);
				return;
				// <<<
			}
			
			// Only an unfiltered call is drawn; any result other than NOT_FILTERING or
			// FILTER_ONLY, FILTER_ALL included, skips the call and its whole subtree.
			if(filtered == IMethodFilter.NOT_FILTERING){
				
				boolean isNewObject = false;
				// An index of 0 or below marks an object that has not been placed yet; it gets the
				// next 1-based position, so the first object seen gets 1 and the second gets 2.
				if(object.getIndex() <= 0){
					object.setAppearanceIndex(tmpObjectList.size() + 1);
					isNewObject = true;
				}
				
				// newSequence already took the old value, so the call's index equals its position
				// in tmpSequenceList.
				sequenceCount++;
				
				if(isNewObject)
					tmpObjectList.add(object);
				tmpSequenceList.add(newSequence);
				
				if(callParent != null)
					callParent.addCallSequence(newSequence);
				// The push here and the pop at ret use the same condition, so the object's
				// activation stack stays balanced; the pushed start is the call's index plus one.
				if(!call.isRecursive() || call.hasChildren())
					object.call(newSequence,tmpSequenceList.size());
//				tmpSequenceList.size() は常に newSequenece.getIndex() + 1と等しい
				
				// ブランチ処理
				if(call.isBranch()){
					newSequence.setBranch(true);
				}
				
				// depth 更新 もろもろ
				if(object.getLevel() > tmpMaxCallStackLevel) tmpMaxCallStackLevel = object.getLevel();
				
				// object->made を更新 ここでマーク
				if(!object.getIds().contains(0) && object.getMadeIndex() == 0){
					// Objects holding id 0 are never marked. Others record one past the index of
					// the first call that reaches here, so a first call at index 4 gives made
					// index 5.
					object.make(tmpSequenceList.size());
				}
				
				int tmpBlockDepth = 0;
				// The post-increment keeps the current depth for this recursion block and passes
				// depth + 1 to the children; from depth 0, the block sits at 0 and its children at
				// 1.
				if(call.isRecursive() && call.hasChildren()){
					tmpBlockDepth = blockDepth++;
				}
				
				// 子ノードの再帰呼出
				makeSequenceModel(node.getChildren(),object,loopStack,blockDepth);
				
				// sequenceCount now equals the index the closing sequence is about to take, so the
				// object's last use is that closing sequence.
				object.used(sequenceCount);
	
				// >>> EXITBLOCKの処理
				// （戻る処理を生成）
				Sequence newSequence2 = null;
				
				// Each kept call gets a closing sequence from the object back to the call parent.
				// It is an exception return, a return for a finished non-void call, or a NULL
				// placeholder otherwise; recursive leaf calls use the BLOCK variants.
				if(call.getExitMode() == CallNode.EXIT_EXCEPTION){
					if(call.isRecursive() && !call.hasChildren()){
						newSequence2 = new Sequence(call,object,callParent,Sequence.RETURN_BLOCK_EXCEPTION,sequenceCount++);
					} else{
						newSequence2 = new Sequence(call,object,callParent,Sequence.RETURN_EXCEPTION,sequenceCount++);
					}
				} else if(!call.getReturnTypeName().equals("void") && call.isEnded()){
					if(call.isRecursive() && !call.hasChildren()){
						newSequence2 = new Sequence(call,object,callParent,Sequence.RETURN_BLOCK,sequenceCount++);
					} else {
						newSequence2 = new Sequence(call,object,callParent,Sequence.RETURN,sequenceCount++);
					}
				} else {
					newSequence2 = new Sequence(call,object,callParent,Sequence.NULL,sequenceCount++);
				}
	
				tmpSequenceList.add(newSequence2);
				
				if(callParent != null)
					callParent.addCallSequence(newSequence2);
	
				newSequence.setPareSequence(newSequence2);
	
				// Pops the start pushed at call and records the activation up to the closing
				// sequence's index.
				if(!call.isRecursive() || call.hasChildren())
					object.ret(newSequence2,tmpSequenceList.size() - 1);
//				tmpSequenceList.size() - 1 は常に newSequenceCall2.getIndex()と等しい
	
				if(call.isRecursive() && call.hasChildren()){
					
					// The block spans from the call through its closing sequence, inclusive. The
					// subList is copied because tmpSequenceList keeps growing, and a subList view
					// is not usable once its backing list changes size.
					SequenceBlock recursiveBlock = new RecursiveCallBlock(tmpBlockDepth,callParent);
					recursiveBlock.setStartIndex(newSequence.getIndex());
					recursiveBlock.setEndIndex(newSequence2.getIndex());
					recursiveBlock.setSequenceList(new ArrayList<Sequence>(
							tmpSequenceList.subList(newSequence.getIndex(),newSequence2.getIndex()+1)));
					tmpBlockList.add(recursiveBlock);
				}
			}
		} else if(node instanceof LoopNode){
			// Loop bounds are sequence positions, taken before and after the children are walked.
			int loopStart = tmpSequenceList.size();
			
			// The parent is on the stack only while the children are walked; after the pop, the
			// stack holds just the enclosing loops.
			loopStack.push(callParent);
			makeSequenceModel(node.getChildren(),callParent,loopStack,blockDepth);
			loopStack.pop();
			
			int loopEnd = tmpSequenceList.size();
			
			// A loop that produced no sequences is not recorded.
			if(loopStart != loopEnd){
				
				// Depth counts this loop plus every enclosing loop with the same call parent. A
				// loop nested in one other loop on the same object gets 2, while enclosing loops
				// on other objects do not add to it.
				Iterator<SequenceObject> stackEntry = loopStack.iterator();
				int count = 1;
				while(stackEntry.hasNext()){
					if(callParent == stackEntry.next()){
						count++;
					}
				}
				
				if(count > tmpMaxLoopDepth){
					tmpMaxLoopDepth = count;
				}
				
				// The stored end is inclusive, hence loopEnd - 1.
				tmpLoopList.add(
						new SequenceLoop((LoopNode)node,loopStart,loopEnd-1,callParent,count)
						);
			}
		} else if (node instanceof BlockNode) {
			BlockNode block = (BlockNode) node;
			
			if (block.hasChildren()){
				int start = sequenceCount;
				
				// A block with children is one level deeper than its caller, and the deepest level
				// seen becomes getMaxBlockDepth.
				blockDepth = blockDepth + 1;
				if(tmpMaxBlockDepth < blockDepth)
					tmpMaxBlockDepth = blockDepth;
				makeSequenceModel(node.getChildren(),callParent,loopStack,blockDepth);
			
				int end = sequenceCount-1;
				
				// Recorded only if the children produced at least two sequences. Starting at 4,
				// one kept call emits 4 and 5, giving end 5 and a difference of 1; with no output,
				// end is 3 and nothing is recorded.
				if(end - start > 0){
					SequenceBlock separateBlock = new SeparateBlock(block, blockDepth, callParent);
					separateBlock.setStartIndex(start);
					separateBlock.setEndIndex(end);
					separateBlock.setSequenceList(new ArrayList<Sequence>(tmpSequenceList.subList(start,end + 1)));
					tmpBlockList.add(separateBlock);
				}
				
			} else {
				// An empty block keeps the caller's depth and does not raise the maximum; it is
				// recorded at the current position with no sequences of its own.
				SequenceBlock separateBlock = new SeparateBlock(block, blockDepth, callParent);
				separateBlock.setStartIndex(sequenceCount);
				separateBlock.setEndIndex(sequenceCount);
				separateBlock.setSequenceList(new ArrayList<Sequence>());
				tmpBlockList.add(separateBlock);

				// Two paired NULL sequences from the call parent to itself give the empty block
				// positions in the list; its start and end both point at the first of them.
				Sequence one = new Sequence(null,callParent,callParent,Sequence.NULL,sequenceCount++);
				Sequence two = new Sequence(null,callParent,callParent,Sequence.NULL,sequenceCount++);

				one.setPareSequence(two);
				
				tmpSequenceList.add(one);
				tmpSequenceList.add(two);
			}
		} else { // ブロックでもコールでもない場合
			// （もちろんループでもない）
			makeSequenceModel(node.getChildren(),callParent,loopStack,blockDepth);
		}
	}
	
	/**
	 * Runs under the same lock as the getters, so readers see either the old set of lists and
	 * maxima or the new set, never a mix.
	 */
	private synchronized void reflectNewData(){
		loopList = tmpLoopList;
		objectList = tmpObjectList;
		sequenceList = tmpSequenceList;
		blockList = tmpBlockList;
		
		maxLoopDepth = tmpMaxLoopDepth;
		maxBlockDepth = tmpMaxBlockDepth;
		maxCallStackLevel = tmpMaxCallStackLevel;
	}

	public synchronized List<Sequence> getSequenceList() {
		// Wraps the list that is current at call time; a later rebuild swaps in a new list, so a
		// held view keeps showing the older build.
		return Collections.unmodifiableList(sequenceList);
	}
	public synchronized Sequence getSequence(int i){
		return sequenceList.get(i);
	}
	public synchronized int getSequenceNum(){
		return sequenceList.size();
	}
	public synchronized List<SequenceObject> getObjectList() {
		return Collections.unmodifiableList(objectList);
	}
	public synchronized SequenceObject getObject(int i){
		return objectList.get(i);
	}
	public synchronized int getObjectNum(){
		return objectList.size();
	}
	public synchronized List<SequenceLoop> getLoopList(){
		return Collections.unmodifiableList(loopList);
	}
	public synchronized SequenceLoop getLoop(int i){
		return loopList.get(i);
	}
	public synchronized int getLoopNum(){
		return loopList.size();
	}
	public synchronized List<SequenceBlock> getBlockList(){
		return Collections.unmodifiableList(blockList);
	}
	public synchronized SequenceBlock getBlock(int i) { 
		return blockList.get(i);
	}
	public synchronized int getBlockNum() { 
		return blockList.size();
	}

	public synchronized void sortObject(Comparator<SequenceObject> comp) {
		// Sorts the published list in place and renumbers it from 1. nextIndex() after next()
		// gives 1 for the first element, which matches the 1-based indices set when objects first
		// appear.
		Collections.sort(objectList,comp);
		
		ListIterator<SequenceObject> it = objectList.listIterator();
		
		while(it.hasNext()){
			it.next().setIndex(it.nextIndex());
		}
		
		fireDataChange();
	}
	
	public synchronized int getMaxCallDepth(){
		return maxCallStackLevel;
	}
	
	public synchronized int getMaxLoopDepth(){
		return maxLoopDepth;
	}
	
	public void dataChanged() {
		// Invoked when the call tree changes; any change rebuilds the whole model.
		renew();
	}
	
	public void addDataChangeListener(DataChangeListener listener){
		dataChangeListeners.add(listener);
	}
	public void removeDataChangeListener(DataChangeListener listener){
		dataChangeListeners.remove(listener);
	}
	public void fireDataChange(){
		Iterator<DataChangeListener> it = dataChangeListeners.iterator();
		while(it.hasNext()){
			DataChangeListener listener = it.next();
			listener.dataChanged();
		}
	}
	
	public SequenceSelectionModel getSelectionModel(){
		return selectionModel;
	}
	public void setSelectionModel(SequenceSelectionModel selectionModel){
		this.selectionModel = selectionModel;
	}

	public void selectionChanged() {
		renew();
	}

	public CallTree getCallTree() {
		return callTree;
	}

	public int getMaxBlockDepth() {
		return maxBlockDepth;
	}

	public Node getTargetNode() {
		return targetNode;
	}
	
	public NodeList getTargetNodeList(){
		return targetNodeList;
	}
	
	// filters------------
	
	public void addPreObjectFilter(IPreObjectFilter filter){
		// Takes effect only at the next renew; adding a filter does not rebuild.
		preObjectFilterList.add(filter);
	}
	
	public void remvoePreObjectFilter(IPreObjectFilter filter){
		preObjectFilterList.remove(filter);
	}
	
	public void addPreMethodFilter(IMethodFilter filter){
		// Applied to each call during the next renew, where the largest result among all method
		// filters decides that call.
		preMethodFilterList.add(filter);
	}
	
	public void removePreMethodFilter(IMethodFilter filter){
		preMethodFilterList.remove(filter);
	}
	
	public void clearAllFilters(){
		preObjectFilterList.clear();
		preMethodFilterList.clear();
	}

}
