/*
 * Parses the object filter entered in the GUI, and the constructor builds either an
 * ObjectDeleteFilter or an ObjectUnifyFilter depending on type. The id text is tokenized into a
 * sorted integer set plus an asterisk flag. Both are handed to the core filter together with the
 * package and class names, and getFilter returns that prebuilt instance.
 */
package bralazo.diagram.sequencediagram.filter.gui;

import bralazo.diagram.sequencediagram.filter.ISequenceFilter;
import bralazo.diagram.sequencediagram.filter.ObjectDeleteFilter;
import bralazo.diagram.sequencediagram.filter.ObjectUnifyFilter;

import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ObjectFilter extends SequenceFilter{
	
	public static final int OBJECT_DELETE_FILTER = 0;
	public static final int OBJECT_UNIFY_FILTER = 1;
	
	public static final String DELETE_TYPE_NAME = "Delete";
	public static final String UNIFY_TYPE_NAME = "Unify";
	
	private int type;
	private String packageName;
	private String className;
	private Set<Integer> ids = new TreeSet<Integer>();
	/**
	 * Set by a "*" token or by more than one id, and passed to the core filter as it stands.
	 */
	boolean containsAsterisk = false;
	
	private ISequenceFilter filter;
	
	public ObjectFilter(
			String diagramName,
			int type,
			String packageName,
			String className,
			String idString){
		
		super(diagramName);
		
		this.type = type;
		this.packageName = packageName;
		this.className = className;
				
		// Same splitting as in MethodFilter.makeIdSet: non-numeric tokens are dropped, and "*"
		// only sets the flag.
		StringTokenizer st = new StringTokenizer(idString,
				" ,;.()[]{}\t");
		while (st.hasMoreTokens()) {
			try {
				String token = st.nextToken();
				if (token.equals("*"))
					containsAsterisk = true;
				else
					ids.add(Integer.valueOf(token));
			} catch (NumberFormatException e) {
				continue;
			}
		}

		// Two or more ids also turn the flag on: "3,4" gives {3,4} and true, while "3" gives {3}
		// and false.
		if (ids.size() > 1)
			containsAsterisk = true;
		
		// A type other than the two constants leaves filter null, and getTypeName then returns
		// null as well.
		if (this.type == OBJECT_DELETE_FILTER)
			this.filter = new ObjectDeleteFilter(this.packageName, this.className, this.ids, this.containsAsterisk);
		else if(this.type == OBJECT_UNIFY_FILTER)
			this.filter = new ObjectUnifyFilter(this.packageName, this.className, this.ids, this.containsAsterisk);
	}
	
	public ISequenceFilter getFilter(){
		return this.filter;
	}
	
	public String getTypeName(){
		if(this.type == OBJECT_DELETE_FILTER)
			return DELETE_TYPE_NAME;
		else if(this.type == OBJECT_UNIFY_FILTER)
			return UNIFY_TYPE_NAME;
		else
			return null;
	}
	
	
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getClassName() {
		return className;
	}
	
	public Set<Integer> getIds() {
		// Returns a read-only view, so adding or removing through it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableSet(ids);
	}
	
	
}
