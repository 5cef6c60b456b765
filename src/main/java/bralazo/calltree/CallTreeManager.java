/*
 * Process-wide registry of call tree groups and call trees, reached through getInstance. Trees are
 * tracked inside their group and also in the manager's flat list and optional integer-key map, and
 * removal goes through removeCallTree(CallTree) so that all three stay in step. Every method that
 * changes the registry is synchronized on the manager.
 */
package bralazo.calltree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 複数CallTreeの管理と，構築/削除などの操作を行うクラス．
 *
 */
public class CallTreeManager
{
	public static boolean dontTreateClinits = true;

	public static boolean substituteId = true;

	/**
	 * Created when the class loads and never replaced.
	 */
	private static CallTreeManager singleton = new CallTreeManager();

	/**
	 * Groups made with a key are also reachable through it; groupeList holds every group in
	 * creation order.
	 */
	private HashMap<Object, CallTreeGroup> groupMap;
	private List<CallTreeGroup> groupeList;

	private List<CallTree> callTreeList;
	private Map<Integer, CallTree> callTreeMap;

	private CallTreeManager()
	{
		groupMap = new HashMap<Object, CallTreeGroup>();
		groupeList = new ArrayList<CallTreeGroup>();
		callTreeList = new ArrayList<CallTree>();
		callTreeMap = new HashMap<Integer, CallTree>();
	}

	public static CallTreeManager getInstance()
	{
		return singleton;
	}

	public synchronized CallTreeGroup makeCallTreeGroup()
	{
		CallTreeGroup groupe = new CallTreeGroup();
		groupeList.add(groupe);
		return groupe;
	}

	public synchronized CallTreeGroup makeCallTreeGroup(Object key)
	{
		CallTreeGroup groupe = new CallTreeGroup();
		groupeList.add(groupe);
		groupMap.put(key, groupe);
		return groupe;
	}

	public synchronized CallTree makeCallTree()
	{
		// Each tree made this way gets a new group of its own.
		CallTree tree = makeCallTreeGroup().makeCallTree();
		callTreeList.add(tree);
		return tree;
	}

	public synchronized CallTree makeCallTree(Integer key)
	{
		// The key is stored only in the manager's map, not in the new tree's group.
		CallTree tree = makeCallTree();
		callTreeMap.put(key, tree);
		return tree;
	}

	public synchronized CallTree makeCallTree(CallTreeGroup groupe)
	{
		CallTree tree = groupe.makeCallTree();
		callTreeList.add(tree);
		return tree;
	}

	public synchronized CallTree makeCallTree(CallTreeGroup groupe, Integer key)
	{
		// Here the key is registered both in the group and in the manager's map.
		CallTree tree = groupe.makeCallTree(key);
		callTreeList.add(tree);
		callTreeMap.put(key, tree);
		return tree;
	}

	public CallTreeGroup getCallTreeGroupe(int index)
	{
		return groupeList.get(index);
	}

	public CallTreeGroup getCallTreeGroupe(Object key)
	{
		return groupMap.get(key);
	}

	public CallTree getCallTree(CallTreeGroup groupe, int index)
	{
		return groupe.getCallTree(index);
	}

	public CallTree getCallTree(CallTreeGroup groupe, Object key)
	{
		return groupe.getCallTree(key);
	}

	public CallTree getCallTree(int index)
	{
		return callTreeList.get(index);
	}

	public CallTree getCallTree(Object key)
	{
		return callTreeMap.get(key);
	}

	public synchronized void removeCallTree(CallTreeGroup groupe, int index)
	{
		CallTree tree = groupe.getCallTree(index);
		removeCallTree(tree);
	}

	public synchronized void removeCallTree(CallTreeGroup groupe, Object key)
	{
		CallTree tree = groupe.getCallTree(key);
		removeCallTree(tree);
	}

	public synchronized void removeCallTree(CallTree tree)
	{
		// A null tree, e.g. from an unknown key, is ignored.
		if (tree == null)
		{
			return;
		}
		tree.getGroup().removeCallTree(tree);
		callTreeList.remove(tree);
		// Every key that maps to this tree, compared by identity, is removed.
		for (Iterator<Map.Entry<Integer, CallTree>> it = callTreeMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Integer, CallTree> entry = it.next();
			if (entry.getValue() == tree)
			{
				it.remove();
			}
		}
	}

	public synchronized void removeCallTree(int index)
	{
		removeCallTree(callTreeList.get(index));
	}

	public synchronized void removeCallTree(Object key)
	{
		removeCallTree(callTreeMap.get(key));
	}

	public synchronized void removeCallTreeGroupe(int index)
	{
		CallTreeGroup groupe = groupeList.remove(index);
		// removeCallTreeがグループからもツリーを取り除くため，常に先頭を削除する
		while (groupe.getCallTreeNum() > 0)
		{
			removeCallTree(groupe.getCallTree(0));
		}
		// Any key still mapping to the removed group is dropped as well.
		removeAllEntry(groupMap, groupe);
	}

	public synchronized void removeCallTreeGroupe(Object key)
	{
		// The key must name an existing group; its trees are then removed one by one as in the
		// index variant.
		CallTreeGroup groupe = groupMap.remove(key);
		groupeList.remove(groupe);
		// removeCallTreeがグループからもツリーを取り除くため，常に先頭を削除する
		while (groupe.getCallTreeNum() > 0)
		{
			removeCallTree(groupe.getCallTree(0));
		}
		removeAllEntry(groupMap, groupe);
	}

	private synchronized void removeAllEntry(Map<Object, CallTreeGroup> map, CallTreeGroup o)
	{
		for (Iterator<Map.Entry<Object, CallTreeGroup>> it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Object, CallTreeGroup> entry = it.next();
			if (entry.getValue() == o)
			{
				it.remove();
			}
		}
	}

	public synchronized void deleteAllGroupe()
	{
		// Only the manager's own lists and maps are cleared; the groups' internal tree lists are
		// left as they are.
		groupeList.clear();
		groupMap.clear();
		callTreeList.clear();
		callTreeMap.clear();
	}

	public synchronized void removeAllCallTree()
	{
		deleteAllGroupe();
	}

	public synchronized int getCallTreeNum()
	{
		return callTreeList.size();
	}
}
