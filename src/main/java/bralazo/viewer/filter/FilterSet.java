/*
 * Groups the object, unification and method filters that decide how a sequence diagram is shown,
 * and defers to an optional parent set for anything its own lists leave undecided. Within each
 * list the first matching filter wins, so the insertHead methods give a new filter priority over
 * existing ones. Unification results instead accumulate from this set and every ancestor.
 */
package bralazo.viewer.filter;

import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 各種フィルタセットを扱うクラス．
 *
 * オブジェクトフィルタ，オブジェクト統合フィルタ，メソッドフィルタを取り扱う．
 */
public class FilterSet 
{
	private List<ObjectFilter> objectFilters;
	private List<ObjectUnificationFilter> unificationFilters;
	private List<MethodFilter> methodFilters;

	/**
	 * Consulted only after every local filter of a kind fails to match; the chain must not loop
	 * back on itself, or the apply methods recurse without end.
	 */
	private FilterSet parent;

	public FilterSet()
	{
		objectFilters = new ArrayList<ObjectFilter>();
		unificationFilters = new ArrayList<ObjectUnificationFilter>();
		methodFilters = new ArrayList<MethodFilter>();
		parent = null;
	}

	public void setParentFilter(FilterSet parent)
	{
		this.parent = parent;
	}

	public FilterSet copy()
	{
		FilterSet clone = new FilterSet();
		// The clone refers to the same parent object, while each filter is duplicated through its
		// own copy(), so editing the clone's filters leaves this set untouched.
		clone.setParentFilter(this.parent);

		for(ObjectFilter f : objectFilters)
		{
			clone.addObjectFilter(f.copy());
		}
		for(ObjectUnificationFilter f : unificationFilters)
		{
			clone.addObjectUnificationFilter(f.copy());
		}
		for(MethodFilter f : methodFilters)
		{
			clone.addMethodFilter(f.copy());
		}

		return clone;
	}

	public void clear()
	{
		this.objectFilters.clear();
		this.unificationFilters.clear();
		this.methodFilters.clear();
	}
	
	public void insertHeadObjectFilter(ObjectFilter f)
	{
		objectFilters.add(0, f);
	}
	
	public void insertHeadUnificationFilter(ObjectUnificationFilter f)
	{
		unificationFilters.add(0, f);
	}

	public void addObjectFilter(ObjectFilter f)
	{
		objectFilters.add(f);
	}

	public void removeObjectFilter(ObjectFilter f)
	{
		objectFilters.remove(f);
	}
	
	/**
	 * Returns the backing list itself, so later additions or removals show through to the caller.
	 */
	public Iterable<ObjectFilter> objectFilters()
	{
		return objectFilters;
	}

	public Iterable<ObjectUnificationFilter> objectUnificationFilters()
	{
		return unificationFilters;
	}

	public void addObjectUnificationFilter(ObjectUnificationFilter f)
	{
		unificationFilters.add(f);
	}

	public void removeObjectUnificationFilter(ObjectUnificationFilter f)
	{
		unificationFilters.remove(f);
	}
	
	public void addMethodFilter(MethodFilter f)
	{
		methodFilters.add(f);
	}
	
	public void insertHeadMethodFilter(MethodFilter f)
	{
		methodFilters.add(0, f);
	}

	public void removeMethodFilter(MethodFilter f)
	{
		methodFilters.remove(f);
	}

	public Iterable<MethodFilter> methodFilters()
	{
		return methodFilters;
	}

	/**
	 * オブジェクトフィルタを適用し，オブジェクトの表示状態を更新する．
	 */
	public void applyObjectFilters(SequenceObject seq)
	{
		for(ObjectFilter filter: objectFilters){
			if(filter.match(seq)){
				seq.setVisibleState(filter.getVisibleState());
				return;
			}
		}

		// If neither this set nor any ancestor matches, the object's visible state is left as it
		// was.
		if(parent != null) { parent.applyObjectFilters(seq); }
	}

	/**
	 * オブジェクト統合フィルタを適用し，統合する対象のオブジェクトのグループのリストを返す．
	 * @return 統合対象リスト
	 */
	public List<Collection<SequenceObject>> applyObjectUnificationFilters(List<SequenceObject> seq)
	{
		List<Collection<SequenceObject>> groups = new ArrayList<Collection<SequenceObject>>();
		for(ObjectUnificationFilter filter: unificationFilters){
			Collection<SequenceObject> group = filter.match(seq);
			// A group of one object has nothing to merge with, so only groups of two or more are
			// kept; one object can still appear in several groups.
			if(group.size() > 1){
				groups.add(group);
			}
		}

		// Ancestor groups follow the local ones in the returned list.
		if(parent != null) { groups.addAll(parent.applyObjectUnificationFilters(seq)); }

		return groups;
	}

	/**
	 * メソッドフィルタを適用し，メソッドの表示状態を返す．
	 */
	public int applyMethodFilters(Sequence seq)
	{
		for(MethodFilter filter: methodFilters){
			if(filter.match(seq)) {
				return filter.getVisibleState();
			}
		}

		if(parent != null) { return parent.applyMethodFilters(seq); }

		// No filter matched anywhere in the chain.
		return MethodFilter.TYPE_SHOW;
	}
}
