/*
 * One arrow of a sequence diagram: links a CallNode to its start and end SequenceObjects, with a
 * type code from the constants below. Start and end levels are copied from the objects at
 * construction. setPareSequence links a sequence with its counterpart in both directions, so
 * either of the pair can reach the other.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.CallNode;

import java.util.List;

/**
 * シーケンス要素を表すクラスです。<br> 
 */
public class Sequence implements ISequenceElement{
	public static final int CALL = 0;//正の流れ
	public static final int RETURN = 1;//逆の流れ
	public static final int NULL = 2;
	public static final int BLOCK = 3;
	public static final int RETURN_BLOCK = 4;
	public static final int RETURN_EXCEPTION = 5;
	public static final int RETURN_BLOCK_EXCEPTION = 6;
	
	private int index;
	private SequenceObject start;
	private SequenceObject end;
	private Sequence pare=null;//表裏一体となるシーケンスへの参照
	private CallNode node;
	private int type;//シーケンスタイプ
	private int startLevel;
	private int endLevel;
	private boolean isBranch=false;
	private List<Sequence> indirectCalls = null;
	private static final String BRANCH_MARK = "? ";
	
	/**
	 * @param node
	 * @param start
	 * @param end
	 * @param type
	 * @param index
	 */
	public Sequence(CallNode node,SequenceObject start,SequenceObject end,int type,int index) {
		this.start = start;
		this.end = end;
		this.node = node;
		this.type = type;
		// Levels are snapshots taken here; a null object leaves the level at 0, and later level
		// changes on the object are not seen.
		if(start != null)this.startLevel = start.getLevel();
		if(end != null)this.endLevel = end.getLevel();
		this.index = index;
	}
	
	public SequenceObject getStart(){
		return start;
	}
	
	public SequenceObject getEnd(){
		return end;
	}
	
	public int getIndex(){
		return index;
	}
	
	/**
	 * Sets the link in both directions, so pare must not be null.
	 */
	public void setPareSequence(Sequence pare){
		this.pare=pare;
		pare.pare=this;
	}
	
	public Sequence getPareSequence(){
		return this.pare;
	}
	
	/**
	 * A missing start object gives index 0, as does a missing end object in getEndIndex.
	 */
	public int getStartIndex(){
		if(getStart() == null) return 0;
		return getStart().getIndex();
	}
	
	public int getEndIndex(){
		if(getEnd() == null) return 0;
		return getEnd().getIndex();
	}
	
	public CallNode getNode(){
		return node;
	}
	
	public int getType(){
		return type;
	}
	
	public int getStartLevel(){
		return startLevel;
	}
	
	public int getEndLevel(){
		return endLevel;
	}
	
	public void setBranch(boolean bool){
		isBranch=bool;
	}
	
	public boolean isBranch(){
		return isBranch;
	}
	
	public void setRecursive(boolean bool){
	}
	
	public void setIndirectSequence(List<Sequence> indirect){
		indirectCalls=indirect;
	}
	
	public boolean isIndirect(){
		if (indirectCalls != null && indirectCalls.size() > 0) return true;
		else return false;
	}
	
	/**
	 * Builds e.g. "3: foo(int,String)" for call index 3, method foo and argument types int and
	 * String. With no arguments it gives "3: foo()", because the trailing comma is removed only
	 * when one was added. A branch prepends "? ".
	 */
	public String getCallLabel(){
		StringBuilder buffer=new StringBuilder();
		buffer.append(getNode().getCallIndex() + ": " + getNode().getMethodName()+"(");
		String[] args=getNode().getSimpleArgmentTypeNames();
		if(args != null){
			int j=0;
			for(;j<args.length;j++){
				buffer.append(args[j]+",");
			}
			if(j > 0) buffer.deleteCharAt(buffer.length()-1);
		}
		buffer.append(")");
		if(isBranch()) buffer.insert(0,BRANCH_MARK);
		return buffer.toString();
	}
}
