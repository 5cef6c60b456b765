/*
 * Base type for call tree nodes: holds a child list, a parent link and the owning CallTree, and
 * hides its children when folded through the isBehind flag. getChildren, hasChildren and
 * nodeIterator give only visible children (an empty list while behind). getAllChildren always
 * returns the real list, and getBehindChildren returns it only while behind. Subclasses supply
 * call-node counting and indexing, and identity-based equals and hashCode make two nodes equal
 * only when they are the same object.
 */
package bralazo.calltree;

import java.util.Iterator;

/**
 * コールツリーのノードを表す抽象クラスです。<br>
 * Node型のオブジェクトをchildとして持ちます。
 */
public abstract class Node implements Cloneable{

	private NodeList children;
	/**
	 * Empty list returned in place of children while the node is behind; nothing here adds to it.
	 */
	private NodeList emptyList;
	private CallTree tree=null;
	private Node parent=null;
	private boolean isBehind=false;

	public Node(CallTree tree){
		this.tree=tree;
		children = new NodeList(this,tree);
		emptyList = new NodeList(this,tree);
	}
	public CallTree getCallTree(){
		return tree;
	}

	public void setCallTree(CallTree tree){
		this.tree=tree;
	}

	/**
	 * childを追加します。<br>
	 * 渡されたchildのparentはこのノードになります。
	 */
	public void addChild(Node child) {
		children.add(child);
		child.setParent(this);
	}

	public void removeAllChildren(){
		children.clear();
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	/**
	 * このノードに関連するchildを返します。<br>
	 * isBehindがtrueの場合、emptyListを返します。<br>
	 * getAllChildren()と違い、isBehindの有無に関わらず、すべてのChildを取得することはできません。<br>
	 * このメソッドによって、折り畳みノードの非表示を実現しています。
	 * @see bralazo.calltree.Node#getAllChildren()
	 * @see bralazo.calltree.Node#getBehindChildren()
	 */
	public NodeList getChildren() {
			if(!isBehind()){
				return children;
			}else return emptyList;
	}
	
	/**
	 * このノードがisBehindの場合にはchildrenを返し、そうでない場合にはemptyListを返します。
	 */
	public NodeList getBehindChildren() {
			if(isBehind()){
				return children;
			}else return emptyList;
	}

    /**
     * このノードの持つすべてのchildを返します。
     */
    public NodeList getAllChildren() {
    	return children;
    }
    /**
     * このノードのchildがemptyでなく、かつisBehindでない場合にtrueを返します。
     */
    public boolean hasChildren() {
    	if (children.isEmpty() || isBehind())return false;
    	else return true;
    }
    /**
     * ノードを折り畳むための属性値を設定します。<br>
     * childを持たない場合、trueは設定されません。
     * @param isBehind trueにするとchildが非表示になります。
     */
    public void setBehind(boolean isBehind) {
    	// A node with no visible children can't be folded, so true is ignored for an empty list;
    	// false always applies.
    	if(isBehind && !hasChildren()){
    		return;
    	}
    	this.isBehind=isBehind;
    }

    /**
	 * このノードが折り畳まれているかどうかを表す属性値を返します。
	 * @return true: このノードのchildは非表示になります。
	 */
	public boolean isBehind() {
		return isBehind;
	}

	/**
     * getChildren()で得られるchildのNodeIteratorを返します。<br>
     * 非表示になっているchildは含まれません。
     * @see bralazo.calltree.Node#getChildren()
     */
	public CallTreeIterator nodeIterator() {
		return this.getChildren().nodeIterator();
	}

	public Object clone() throws CloneNotSupportedException{
		// Object.clone copies fields shallowly, so children and parent still point at this node's
		// values until they are replaced below.
		Node node=(Node)super.clone();
		NodeList clonedChildren = new NodeList(node,getCallTree());
		// Copies only what getChildren returns, so a node that is behind is cloned with an empty
		// child list.
		Iterator<Node> it= getChildren().iterator();
		while(it.hasNext()){
		    Node child=(Node)it.next().clone();
			child.setParent(node);
		    clonedChildren.add(child);
		}
		node.children= clonedChildren;
		// The clone starts detached; the caller decides where it goes.
		node.parent=null;
		return node;
	}
	
	public String toString(){
		return toString(0);
	}
	/**
	 * Each child is rendered at the same depth, and the results are joined by the line separator
	 * with none at the end; gives an empty string when there are no visible children.
	 */
	public String toString(int depth){
		String spStr=System.getProperty("line.separator");
		StringBuffer buffer=new StringBuffer();
		if(this.hasChildren()){
			Iterator<Node> it = getChildren().iterator();
			while(it.hasNext()){
				Node node=it.next();
				buffer.append(node.toString(depth));
				if(it.hasNext()){
					buffer.append(spStr);
				}
				
			}
		}
		return buffer.toString();
	}

	public int hashCode(){
		// Identity hash to match equals below, so two distinct nodes with the same content are
		// different hash keys.
		return System.identityHashCode(this);
	}

	public boolean equals(Object obj){
		if(this == obj)return true;
		else return false;
	}

	public abstract  int getCallNodeNum();
	
	public abstract CallNode getCallNode(int i);

	/**
	 * このノードと同じ種類の新しいインスタンスを返します。
	 */
	public abstract Node getNewInstance();
}
