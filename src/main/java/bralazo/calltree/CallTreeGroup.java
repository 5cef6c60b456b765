/*
 * Holds a list of call trees with optional keys for them, a call counter shared by their calls,
 * and a map that renumbers object ids. Keys map to list positions, so each removal from the list
 * shifts the stored positions above it down by one.
 */
package bralazo.calltree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 一対一に関連付けれていない，複数のツリーをまとめるクラス．
 */
public class CallTreeGroup
{
	/**
	 * Raw object id to group id; group ids are handed out in first-seen order starting at 1.
	 */
	private Map<Integer, Integer> objectIdMap;
	private List<CallTree> callTreeList;
	private Map<Object, Integer> treeIndexMap;
	private int callCount;

	protected CallTreeGroup()
	{
		objectIdMap = new TreeMap<Integer, Integer>();
		callTreeList = new ArrayList<CallTree>();
		treeIndexMap = new HashMap<Object, Integer>();
		callCount = 0;
	}

	protected CallTree makeCallTree()
	{
		CallTree newTree = new CallTree(this);
		callTreeList.add(newTree);
		return newTree;
	}

	protected CallTree makeCallTree(Object key)
	{
		// The size before adding is the new tree's position in the list.
		int index = callTreeList.size();
		CallTree newTree = makeCallTree();
		treeIndexMap.put(key, new Integer(index));
		return newTree;
	}

	public CallTree getCallTree(int index)
	{
		return callTreeList.get(index);
	}

	public CallTree getCallTree(Object key)
	{
		if (!treeIndexMap.containsKey(key))
		{
			return null;
		}
		return getCallTree(treeIndexMap.get(key).intValue());
	}

	public int getCallTreeIndex(Object o)
	{
		if (!treeIndexMap.containsKey(o))
		{
			return -1;
		}
		return treeIndexMap.get(o).intValue();
	}

	public int getCallTreeIndex(CallTree tree)
	{
		return callTreeList.indexOf(tree);
	}

	protected void removeCallTree(int index)
	{
		callTreeList.remove(index);
		declementIndexMap(index);
	}

	protected void removeCallTree(Object o)
	{
		if (treeIndexMap.containsKey(o))
		{
			Integer index = treeIndexMap.get(o);
			callTreeList.remove(index.intValue());
			treeIndexMap.remove(o);
			declementIndexMap(index.intValue());
		}
	}

	protected void removeCallTree(CallTree tree)
	{
		int index = callTreeList.indexOf(tree);
		callTreeList.remove(tree);
		declementIndexMap(index);
	}

	protected void deleteAllCallTree()
	{
		callTreeList.clear();
		treeIndexMap.clear();
	}

	protected void declementIndexMap(int borderIndex)
	{
		// Example: with a at 0, b at 1 and c at 2, border 1 drops b and moves c to 1. put only
		// replaces the value of a key already present, so iterating the entry set can continue.
		for (Iterator<Map.Entry<Object, Integer>> it = treeIndexMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Object, Integer> entry = it.next();
			Object o = entry.getKey();
			Integer index = entry.getValue();
			int ivalue = index.intValue();
			if (ivalue == borderIndex)
			{
				it.remove();
			}
			else if (ivalue > borderIndex)
			{
				treeIndexMap.put(o, new Integer(ivalue - 1));
			}
		}
	}

	protected void setKey(Object key, int index)
	{
		treeIndexMap.put(key, new Integer(index));
	}

	protected void setKey(Object key, CallTree tree)
	{
		int index;
		// A tree not in this group leaves the keys unchanged.
		if ((index = getCallTreeIndex(tree)) != -1)
		{
			treeIndexMap.put(key, new Integer(index));
		}
	}

	public int getCallTreeNum()
	{
		return callTreeList.size();
	}

	protected void clearAllCallTree()
	{
		callTreeList.clear();
		treeIndexMap.clear();
	}

	protected Map<Integer, Integer> getIdMap()
	{
		return objectIdMap;
	}

	public int getCallCount()
	{
		return callCount;
	}

	public int getNextCallIndex()
	{
		// Pre-increment, so the first index handed out is 1 and getCallCount equals the number
		// handed out so far.
		return ++callCount;
	}

	public int getGroupID(int id)
	{
		if (objectIdMap.containsKey(id))
		{
			return objectIdMap.get(id).intValue();
		}

		// Example: ids 42 then 7 get 1 and 2; seeing 42 again returns 1.
		Integer groupId = new Integer(objectIdMap.size() + 1);
		objectIdMap.put(id, groupId);
		return groupId.intValue();
	}
}
