/*
 * Base for diagram blocks that group a list of sequences between a start and end index, at a
 * nesting depth, under a parent SequenceObject; subclasses supply the tag text and the type code.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.BlockNode;

import java.util.ArrayList;
import java.util.List;

/**
 * シーケンスブロックを表すクラスです。<br>
 */
public abstract class SequenceBlock implements ISequenceElement{
	public static final int START_TO_START = 1;
	public static final int END_TO_START = 2;
	private int startIndex;
	private int endIndex;
	private int blockDepth;
	/**
	 * setSequenceList replaces this list with the caller's own list object.
	 */
	private List<Sequence> sequenceList=new ArrayList<Sequence>();
	private BlockNode blockNode=null;
	private SequenceObject parent = null;
	
	public SequenceBlock(int startVLevel,SequenceObject parent){
		this.blockDepth=startVLevel;
		this.parent = parent;
	}

	public abstract String getTag();

	public abstract int getType();
	
	public void setSequenceList(List<Sequence> sequenceList){
		this.sequenceList=sequenceList;
	}
	
	public List<Sequence> getSequenceList(){
		return sequenceList;
	}

	public void setBlockNode(BlockNode node){
		this.blockNode=node;
	}

	public BlockNode getBlockNode(){
		return blockNode;
	}
	
	public void setStartIndex(int i){
		this.startIndex=i;
	}
	
	public int getStartIndex(){
		return this.startIndex;
	}
	
	public void setEndIndex(int i){
		this.endIndex=i;
	}
	
	public int getEndIndex(){
		return this.endIndex;
	}
	
	public int getblockDepth(){
		return blockDepth;
	}
	
	public SequenceObject getParentObject(){
		return this.parent;
	}
	
	/**
	 * Gives 0 when there is no parent object, the same value as a parent at index 0.
	 */
	public int getParentObjectIndex(){
	    if (getParentObject() == null) return 0;
	    return getParentObject().getIndex();
	}
}
