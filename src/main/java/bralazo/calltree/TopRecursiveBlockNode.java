/*
 * Wraps a recursive call as a block holding two one-element lists: representList with the folded
 * call and hiddenList with the unfolded one. The isFold flag picks which list getChildren,
 * nodeIterator, getAllChildren and toString use. The block always reports exactly one call node,
 * the current one. While behind, getChildren and nodeIterator fall back to the base class, which
 * hides the children.
 */
package bralazo.calltree;

/**
 * 再帰を表すブロックノードです。<br>
 * 再帰の折り畳まれた状態を表すコールと、<br>
 * 再帰の折り畳まれない状態を表すコールを持ちます。<br>
 * 初期値は折りたたまれた状態となっています。	             <br>
 * 
 * @see bralazo.calltree.BlockNode
 */

public class TopRecursiveBlockNode extends BlockNode{
	private NodeList hiddenList;
	private NodeList representList;
	private boolean isFold=true;

	/**
	 * Both calls get this block as parent, and the block's CallTree is taken from represent.
	 */
	public TopRecursiveBlockNode(CallNode represent ,CallNode hidden){
		super(represent.getCallTree());
		representList=new NodeList(this,represent.getCallTree());
		representList.add(represent);
		represent.setParent(this);

		hiddenList=new NodeList(this,represent.getCallTree());
		hiddenList.add(hidden);
		hidden.setParent(this);

	}

	public Object clone()throws CloneNotSupportedException
	{
		TopRecursiveBlockNode node=(TopRecursiveBlockNode)super.clone();
		NodeList clonedChildren = new NodeList(node,getCallTree());
		// The copied lists hold the same represent and hidden CallNode objects as this block, not
		// copies of them.
		clonedChildren.add(this.representList.get(0));
		node.representList=clonedChildren;

		clonedChildren = new NodeList(node,getCallTree());
		clonedChildren.add(this.hiddenList.get(0));
		node.hiddenList=clonedChildren;
		return node;
	}

	public CallNode getRepresentChild(){
		CallNode result=null;
		try{
			// Any exception from the lookup or the cast is swallowed, and null is returned.
			result= ((CallNode)getRepresentChildren().get(0));
		}
		catch(Exception e){
		}
		return result;
	}
	public CallNode getHiddenChild(){
		return ((CallNode)getHiddenChildren().get(0));
	}

	public void setFold(boolean bool){
		isFold=bool;
	}

	public boolean isFold(){
		return isFold;
	}
	public NodeList getChildren(){
		if(isBehind()){
			return super.getChildren();
		}
		else if(isFold())
			return getRepresentChildren();
		else
			return getHiddenChildren();
		
	}

	public NodeList getRepresentChildren(){
		return representList;
	}
	public NodeList getHiddenChildren(){
		return hiddenList;
	}

	public  CallNode getCallNode(int i){
		// Only index 0 exists because the count is 1; any other index gives null.
		if(i !=0) return null;
		if(isFold()) return getRepresentChild();
		else return getHiddenChild();
	}

	public int getCallNodeNum(){
		return 1;
	}
	
	public void addChild(Node node){
		// A CallNode replaces slot 0 of the represent list; other node types are ignored, and
		// hiddenList is never changed here.
		if(node instanceof CallNode){
			this.setRepresentList((CallNode)node);
		}
	}

	public void setRepresentList(CallNode call){
		representList.set(0,call);
	}
	public boolean hasChildren(){
		// True whenever the block is not behind, because the constructor puts one call in each
		// list.
		return !isBehind();
	}
	public CallTreeIterator nodeIterator() {
		if(isBehind()) return super.nodeIterator();
		if(isFold) return getRepresentChildren().nodeIterator();
		else return getHiddenChildren().nodeIterator();
	}
	public void removeAllChildren(){
		
	}
	
	public String toString(){
		if(isFold){
			return this.getRepresentChild().toString();
		}else{
			return this.getHiddenChild().toString();
		}
	}
	
	public Node getNewInstance() {
		// Both calls are cloned, so the new block shares no call nodes with this one; returns null
		// if either clone fails.
		try {
			CallNode rep = (CallNode) this.getRepresentChild().clone();
			CallNode hid = (CallNode) this.getHiddenChild().clone();
			return new TopRecursiveBlockNode(rep, hid);
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}
	
	public NodeList getAllChildren(){
		if(isFold) return getRepresentChildren();
		else return getHiddenChildren();
	}
	public NodeList getBehindChildren(){
		
		// While behind, gives the list for the current fold state; otherwise the base class
		// returns its empty list.
		if(this.isBehind()) return this.getAllChildren();
		else return super.getBehindChildren();
	}
}
