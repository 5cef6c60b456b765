/*
 * Represents a loop in the call tree with two child lists: coreChildren, shown while the node is
 * folded, and hiddenChildren, which holds every child and is shown once isFold is false.
 * getChildren and hasChildren switch between the two lists on the isFold flag. getCallNodeNum and
 * getCallNode count and index call nodes through whichever list is current, so the same index can
 * reach a different call after setFold. Subclasses must implement makeCoreChildren, and loopNums
 * keeps a sorted set of loop numbers that getLoopNum reads by position.
 */
package bralazo.calltree;

import bralazo.logcompactor.foldrule.LoopFoldRule;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * ループを表すNodeです。<br>
 * 折り畳み時に表示されるcoreChildrenと、すべてのchildを表すhiddenChildrenの２つのchildリストを持ちます。
 * @see bralazo.logcompactor.foldrule.LoopFoldRule
 */
public abstract class  LoopNode extends Node{

	/**
	 * Children shown while folded; addChild and addCoreChild put nodes here.
	 */
	private NodeList coreChildren;
	/**
	 * Full child list; addChild puts a clone of each child here, so its nodes are different
	 * objects from those in coreChildren.
	 */
	private NodeList hiddenChildren;
	/**
	 * The TreeSet keeps loop numbers unique and in ascending order, which getLoopNum relies on for
	 * its positional reads.
	 */
	private Set<Integer> loopNums=new TreeSet<Integer>();
	private LoopFoldRule rule;
	/**
	 * Starts folded, so a new node shows coreChildren until setFold(false) is called.
	 */
	private boolean isFold=true;

	public LoopNode(CallTree tree){
		super(tree);
		coreChildren=new NodeList(this,tree);
		hiddenChildren=new NodeList(this,tree);
	}

	/**
	 * Returns the list for the current fold state, which is the list getCallNodeNum and
	 * getCallNode walk.
	 */
	public NodeList getChildren(){
		if(isFold) return coreChildren;
		else return hiddenChildren;
	}

	public NodeList getCoreChildren() {
		return coreChildren;
	}

	public NodeList getHiddenChildren() {
		return hiddenChildren;
	}
	/**
     * @return このノードの持つすべてのchildを返す
     */
    public NodeList getAllChildren() {
    	return hiddenChildren;
    }


	public boolean hasChildren(){
		if(isFold) return !coreChildren.isEmpty();
		else return !hiddenChildren.isEmpty();
	}
	
	/**
	 * @return このノードの持つcoreChildrenにchildrenが存在する場合には、trueを返す。<br>
	 * 	そうでない場合には、falseを返す。
	 */
	public boolean hasCoreChildren(){
		return !coreChildren.isEmpty();
	}
	
	/**
	 * @return このノードの持つhiddenChildrenにchildrenが存在する場合には、trueを返す。<br>
	 * 	そうでない場合には、falseを返す。
	 */
	public boolean hasHiddenChildren(){
		return !hiddenChildren.isEmpty();
	}

	/**
	 * 渡されたchildを、このノードのcoreChildrenに追加する。<br>
	 * 渡されたchildはクローンが作られ、hiddenChildrenにも追加される。<br>
	 * 渡されたchildのparentはこのノードになる。
	 */
	public void addChild(Node child) {
		coreChildren.add(child);
		try {
			// The hidden list gets a separate object made by clone; if cloning fails, the child is
			// left out of hiddenChildren and only a message is printed.
			Node clone = (Node) child.clone();
			hiddenChildren.add(clone);
		} catch (CloneNotSupportedException e) {
			System.err.println("can not clone");
		}
		// Only the original child gets this node as parent; the clone added above is not given a
		// parent here.
		child.setParent(this);
	}

	/**
	 * 渡されたchildは、このノードのcoreChildrenに追加される。<br>
	 * 渡されたchildのparentはこのノードになる。<br>
	 * また、hiddenChildrenには追加されない。
	 */
	public void addCoreChild(Node child) {
		coreChildren.add(child);
		child.setParent(this);
	}

	/**
	 *  渡されたchildは、このノードのhiddenChildrenに追加される。<br>
	 * 渡されたchildのparentはこのノードになる。<br>
	 * また、coreChildrenには追加されない。
	 * @param child
	 */
	public void addHiddenChild(Node child){
		hiddenChildren.add(child);
		child.setParent(this);
	}

	/**
	 * このノードのcoreChildrenとhiddenChildrenのchildを削除する
	 */
	public void removeAllChildren() {
		coreChildren.clear();
		hiddenChildren.clear();
	}

	/**
	 * このノードのhiddenChildrenのchildを削除する
	 */
	public void removeHiddenChildren(){
		hiddenChildren.clear();
	}

	/**
	 * このノードのcoreChildrenのchildを削除する
	 */
	public void removeCoreChildren(){
		coreChildren.clear();
	}

	public void addLoopNum(int loopNum) {
		this.addLoopNum(new Integer(loopNum));
	}

	public void addLoopNum(Integer loopNum) {
		loopNums.add(loopNum);
	}

	/**
	 * Returns the index-th smallest loop number by walking the sorted set; e.g. with {3,7,9},
	 * index 1 skips 3 and returns 7. Any index outside 0..size-1 gives 0, which can't be told
	 * apart from a stored 0.
	 */
	public int  getLoopNum(int index){
		if(index < 0 || index >= loopNums.size()){
			return 0;
		}
		int i=0;
		Iterator<Integer> it= loopNums.iterator();
		while(it.hasNext()){
			if(i==index){
				return it.next().intValue();
			}
			it.next();
			i++;
		}
		return 0;//error
	}

	public Set<Integer> getLoopNums() {
	    return loopNums;
	}

	/**
	 * Stores the given set itself, not a copy, so the caller's later changes show here; clone uses
	 * this to install its own new set.
	 */
	public void setLoopNums(Set<Integer>loopNums){
	    this.loopNums = loopNums;
	}

	public void setFold(boolean b){
		isFold=b;
	}

	public boolean isFold(){
		return isFold;
	}

	/**
	 * Sums the counts over the current list only, so the result changes with the fold state.
	 */
	public int getCallNodeNum(){
		int result=0;
		Iterator<Node> it= getChildren().iterator();
		while(it.hasNext()){
			result += it.next().getCallNodeNum();
		}
		return result;
	}

	/**
	 * Finds the child holding call i by a running total; e.g. with child counts 2 and 3 and i=3,
	 * the first child covers 0–1, num becomes 2, and the second covers 2–4, so the second child's
	 * getCallNode(1) is returned. Throws IndexOutOfBoundsException when i is at or beyond the
	 * total.
	 */
	public  CallNode getCallNode(int i){
		int num=0;
		Iterator<Node> it= getChildren().iterator();
		while(it.hasNext()){
			Node node=it.next();
			if(num + node.getCallNodeNum() > i){
				return node.getCallNode(i-num);
			}
			num+=node.getCallNodeNum();
		}
		throw new IndexOutOfBoundsException();
	}

	/**
		 *  coreChildren, hiddenChildren and loop numbers are deep-copied.
		 * @return cloned object.
		 */
	public Object clone() throws CloneNotSupportedException{
		// super.clone copies fields, so until they are replaced below, the lists and loopNums are
		// shared with this node.
		LoopNode node=(LoopNode)super.clone();

		//deep copy of coreChildren
		NodeList clonedChildren = new NodeList(node,getCallTree());
		Iterator<Node> it= getCoreChildren().iterator();
		while(it.hasNext()){
		    Node child=(Node)it.next().clone();
				// Each copied child points to the new node, so walking up from a copy never
				// reaches the original node.
				child.setParent(node);
		    clonedChildren.add(child);
		}
		node.coreChildren= clonedChildren;

		//deep copy  of hiddenChildren
		clonedChildren = new NodeList(node,getCallTree());
		it= getHiddenChildren().iterator();
		while(it.hasNext()){
		    Node child=(Node)it.next().clone();
			child.setParent(node);
		    clonedChildren.add(child);
		}
		node.hiddenChildren= clonedChildren;

		//deep copy  of loopNums
		Set<Integer> nums= new TreeSet<Integer>();
		Iterator<Integer> numIt= getLoopNums().iterator();
		while(numIt.hasNext()){
			nums.add(numIt.next());
		}
		node.setLoopNums(nums);
		return node;
	}

	public int  getDefaultSize(){
		return 0;
	}

	public void setRule(LoopFoldRule rule){
		this.rule=rule;
	}
	public abstract void makeCoreChildren();
	
	public LoopFoldRule getRule(){
	    return this.rule;
	}
}
