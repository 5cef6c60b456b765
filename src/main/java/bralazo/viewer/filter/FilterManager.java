package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the filter set of every open diagram with the diagram's name, for the FilterDialog. Names
 * may repeat, so a set is found by identity.
 */
public class FilterManager
{
	private List<FilterSet> filterSets;
	private List<String> names;

	public FilterManager()
	{
		filterSets = new ArrayList<FilterSet>();
		names = new ArrayList<String>();
	}

	public void registerFilterSet(FilterSet filters, String name)
	{
		filterSets.add(filters);
		names.add(name);
	}

	/**
	 * Forgets the filter set of a closed diagram.
	 */
	public void disposeFilter(FilterSet filters)
	{
		int i = filterSets.indexOf(filters);
		if (i >= 0) {
			filterSets.remove(i);
			names.remove(i);
		}
	}

	public int getFilterSetNum()
	{
		return filterSets.size();
	}

	public FilterSet getFilterSet(int index)
	{
		return filterSets.get(index);
	}

	public String getName(int index)
	{
		return names.get(index);
	}
}
