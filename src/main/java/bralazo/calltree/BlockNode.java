/*
 * Groups child nodes under a name without being a call itself, so call counts and indexed lookups
 * pass through it to the call nodes below.
 */
package bralazo.calltree;

import java.util.Iterator;

public class BlockNode extends Node
{
	private String blockName = "";

	public BlockNode(CallTree callTree)
	{
		super(callTree);
	}

	public void setBlockName(String name)
	{
		this.blockName = name;
	}

	public String getBlockName()
	{
		return blockName;
	}

	/**
	 * blockの持つcall nodeの数を返す．blockの子に含まれるnodeのcall nodeの数を足し合わせる．
	 */
	@Override
	public int getCallNodeNum()
	{
		int result = 0;
		for (Node node : getChildren())
		{
			result += node.getCallNodeNum();
		}
		return result;
	}

	/**
	 * Maps a flat index across the children: with children holding 2 and 3 call nodes, i = 3 skips
	 * the first (num becomes 2) and asks the second child for its index 1.
	 */
	@Override
	public CallNode getCallNode(int i)
	{
		int num = 0;
		for (Node node : getChildren())
		{
			// 番号iを走査しているところが今いる子nodeなら，そのnodeにを一階層たどる．
			if (num + node.getCallNodeNum() > i)
			{
				return node.getCallNode(i - num);
			}
			num += node.getCallNodeNum();
		}
		// 見つからない場合．
		throw new IndexOutOfBoundsException();
	}

	@Override
	public Node getNewInstance()
	{
		return new BlockNode(getCallTree());
	}
}
