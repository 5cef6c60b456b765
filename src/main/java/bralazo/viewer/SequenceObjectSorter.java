/*
 * Supplies comparators that order sequence objects by a chosen key: appearance number, first id,
 * namespace then class name, or class name alone. getSorter maps one of the COMPARE_ constants to
 * a new comparator instance, and the nested comparators can also be built directly.
 */
package bralazo.viewer;

import bralazo.diagram.sequencediagram.SequenceObject;

import java.util.Comparator;

public class SequenceObjectSorter 
{
	public static final int COMPARE_APPEARANCE = 0;
	public static final int COMPARE_ID = COMPARE_APPEARANCE + 1;
	public static final int COMPARE_PACKAGE_NAME = COMPARE_APPEARANCE + 2;
	public static final int COMPARE_CLASS_NAME = COMPARE_APPEARANCE + 3;

	/**
	 * Any kind outside the four constants, for example -1 or 7, falls through to appearance order
	 * instead of failing.
	 */
	public static Comparator<SequenceObject> getSorter(int kind)
	{
		switch(kind){
		case COMPARE_APPEARANCE:
			return new AppearanceIndexComparator();
		case COMPARE_ID:
			return new FirstIdComparator();
		case COMPARE_PACKAGE_NAME:
			return new PackageClassNameComparator();
		case COMPARE_CLASS_NAME:
			return new ClassNameComparator();
		}
		
		return new AppearanceIndexComparator();
	}
	
	public static class AppearanceIndexComparator 
	implements Comparator<SequenceObject>
	{
		public 
		int compare(
				SequenceObject o1, SequenceObject o2)
		{
			int id1 = o1.getAppearanceNum();
			int id2 = o2.getAppearanceNum();

			return id1 - id2;
		}
	}

	public static class FirstIdComparator implements Comparator<SequenceObject>
	{
		public int compare(SequenceObject o1, SequenceObject o2)
		{
			// Only the first id the set's iterator yields is compared, so the result depends on
			// that set's iteration order; an object with no ids makes next() throw
			// NoSuchElementException.
			int id1 = o1.getIds().iterator().next().intValue();
			int id2 = o2.getIds().iterator().next().intValue();

			return id1 - id2;
		}
	}

	public static class PackageClassNameComparator implements Comparator<SequenceObject>
	{
		private PackageNameComparator packageComparator = new PackageNameComparator();
		private ClassNameComparator classComparator = new ClassNameComparator();

		/**
		 * Namespace decides first, and the class name only breaks ties, so objects in the same
		 * package sort by class name.
		 */
		public int compare(SequenceObject o1, SequenceObject o2)
		{
			int packageResult = packageComparator.compare(o1, o2);
			if(packageResult != 0){ return packageResult; }
			return classComparator.compare(o1, o2);
		}
	}

	public static class PackageNameComparator implements Comparator<SequenceObject>
	{
		public int compare(SequenceObject o1, SequenceObject o2) 
		{
			// String.compareTo is case-sensitive by character code, so a namespace starting with
			// 'Z' sorts before one starting with 'a'.
			return o1.getNameSpace().compareTo(o2.getNameSpace());
		}
	}

	public static class ClassNameComparator implements Comparator<SequenceObject> 
	{
		public int compare(SequenceObject o1, SequenceObject o2) {
			return o1.getClassName().compareTo(o2.getClassName());
		}
	}
}
