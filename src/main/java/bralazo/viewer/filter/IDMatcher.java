/*
 * Parses a comma-separated list of ids and ranges into inclusive intervals and reports whether an
 * id falls in any of them.
 */
package bralazo.viewer.filter;

import java.util.ArrayList;

/**
 * ID検索を行うクラス
 * 
 */
public class IDMatcher
{
	private ArrayList<IDRange> rangeList;

	/**
	 * IDMatcherを構築する．
	 * 
	 * @param pattern
	 */
	public IDMatcher(String pattern)
	{
		rangeList = parseRangeIDList(pattern);
	}

	/**
	 * 条件と合致するか確認する．
	 * 
	 * @param eventID
	 * @return true 合致する
	 * @return false 合致しない
	 */
	public boolean match(int eventID)
	{
		// An empty list, from a blank pattern or one whose tokens all failed to parse, accepts
		// every id.
		if (rangeList.size() == 0) {
			return true;
		}

		for (IDRange range : rangeList) {
			if (range.match(eventID)) {
				return true;
			}
		}
		return false;
	}

	private ArrayList<IDRange> parseRangeIDList(String arg)
	{
		ArrayList<IDRange> rangeList = new ArrayList<IDRange>();

		String args[] = arg.split(",");

		for (int i = 0; i < args.length; i++) {
			String s = args[i].trim();

			if (s.length() == 0) {
				continue;
			}

			// Text on either side of the first hyphen gives the bounds; a missing start becomes 1
			// and a missing end Integer.MAX_VALUE, so "3, 5-8, -2, 10-" yields [3,3], [5,8], [1,2]
			// and [10,MAX]. A token such as "-5" is read as the range 1 to 5.
			int idx = s.indexOf('-');
			if (idx >= 0) { // Range
				String start = s.substring(0, idx).trim();
				String end = s.substring(idx + 1).trim();

				// Tokens that fail to parse are skipped silently instead of failing construction.
				try {
					int startInt = 1;
					if (start.length() > 0) {
						startInt = Integer.valueOf(start).intValue();
					}

					int endInt = Integer.MAX_VALUE;
					if (end.length() > 0) {
						endInt = Integer.valueOf(end).intValue();
					}

					rangeList.add(new IDRange(startInt, endInt));
				}
				catch (NumberFormatException e) {
				}
			}
			else { // ID
				try {
					int objID = Integer.valueOf(s).intValue();
					rangeList.add(new IDRange(objID, objID));
				}
				catch (NumberFormatException e) {
				}
			}
		}

		return rangeList;
	}

	private static class IDRange
	{
		private int start;
		private int end;

		public IDRange(int start, int end)
		{
			this.start = start;
			this.end = end;
		}

		public int getStart()
		{
			return this.start;
		}

		public int getEnd()
		{
			return this.end;
		}

		public boolean match(int objectID)
		{
			// A range with start above end, such as one from "8-5", matches nothing.
			if (this.start <= objectID && objectID <= this.end) {
				return true;
			}
			return false;
		}
	}
}
