/*
 * Block for a recursive call, with type code 1 and a tag naming its first sequence's method, or
 * just Recursive when the block is empty.
 */
package bralazo.diagram.sequencediagram;

public class RecursiveCallBlock extends SequenceBlock{

	public RecursiveCallBlock(int startVLevel,SequenceObject object){
		super(startVLevel,object);
	}

	public String getTag(){
		if(getSequenceList().isEmpty()) return "Recursive";
		return "Recursive:" + getSequenceList().get(0).getNode().getMethodName();
	}

	public int getType(){
		return 1;
	}
}
