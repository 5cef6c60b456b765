/*
 * Holds one method filter as entered in the GUI, and its constructor builds the matching core
 * MethodFilter from the same values. Caller and callee id strings are parsed into sorted integer
 * sets, each with a flag telling whether a "*" token was present. getCaller and getCallee turn
 * these fields back into text for table display. When the same-package, same-class or same-id flag
 * is set, getCallee shows the caller's value for that part instead of the callee's own.
 */
package bralazo.diagram.sequencediagram.filter.gui;

import bralazo.diagram.sequencediagram.filter.ISequenceFilter;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MethodFilter extends SequenceFilter {
	
	/**
	 * Values for type. getTypeName maps each one to the label below and any other value to an
	 * empty string.
	 */
	public static final int DELETE_ALL = 0;
	public static final int DELETE_ONLY = 1; 
	
	public final static String DELETE_ALL_NAME = "Delete all.";
	public final static String DELETE_ONLY_NAME = "Delete only.";
	
	private int type = DELETE_ALL;
	
	private String methodName;
	
	private String callerPackage;
	private String callerClass;
	/**
	 * The set is sorted ascending and drops duplicates, so the display does not keep input order:
	 * "5,2,5" is shown as "2,5".
	 */
	private Set<Integer> callerId = new TreeSet<Integer>();
	
	/**
	 * True when the caller id text held a "*" token. It is shown as a trailing "*" after the
	 * listed ids.
	 */
	private boolean callerCanIncludeOtherId = false;
	
	private String calleePackage = null;
	private String calleeClass = null;
	private Set<Integer> calleeId = new TreeSet<Integer>();
	
	private boolean calleeCanIncludeOtherId = false;

	private boolean samePackage = false;
	private boolean sameClass = false;
	private boolean sameId = false;
	
	private ISequenceFilter filter;
	
	public MethodFilter(
			String DiagramName,
			int type,
			String methodName,
			String callerPackage,
			String callerClass,
			String callerId,   
			String calleePackage,
			String calleeClass,
			String calleeId,   
			boolean samePackage,
			boolean sameClass,
			boolean sameId){
		
		super(DiagramName);
		
		this.type = type;
		this.methodName = methodName;
		
		this.callerPackage = callerPackage;
		this.callerClass = callerClass;
		// makeIdSet fills the given set in place and returns the asterisk flag, so the set field
		// must already exist, which its declaration ensures.
		this.callerCanIncludeOtherId = makeIdSet(callerId, this.callerId);
		
		this.samePackage = samePackage;
		this.calleePackage = calleePackage;
		this.sameClass = sameClass;
		this.calleeClass = calleeClass;
		this.sameId = sameId;
		this.calleeCanIncludeOtherId = makeIdSet(calleeId, this.calleeId);
		
		
		/* Build the underlying sequence filter */
		this.filter = new  bralazo.diagram.sequencediagram.filter.MethodFilter(
				this.type,
				this.methodName,
				this.callerPackage,
				this.callerClass,
				this.callerId,
				this.callerCanIncludeOtherId,
				this.calleePackage,
				this.calleeClass,
				this.calleeId,
				this.calleeCanIncludeOtherId,
				this.samePackage,
				this.sameClass,
				this.sameId);
		
	}
	
	/**
	 * Splits id on spaces, commas, semicolons, periods, brackets and tabs. Each numeric token is
	 * added to idSet, and a "*" token sets the returned flag. Tokens that do not parse as integers
	 * are skipped, so "3, x, *" yields {3} and true. A period is a separator, so "3.5" yields {3,
	 * 5}. id must not be null, because StringTokenizer needs a string.
	 */
	private boolean makeIdSet(String id, Set<Integer> idSet){
		boolean containsAsterisk = false;
		StringTokenizer st = new StringTokenizer(id,
				" ,;.()[]{}\t");
		while (st.hasMoreTokens()) {
			try {
				String token = st.nextToken();
				if (token.equals("*"))
					containsAsterisk = true;
				else
					idSet.add(Integer.valueOf(token));
			} catch (NumberFormatException e) {
				continue;
			}
		}

		return containsAsterisk;
	}
	
	@Override
	public ISequenceFilter getFilter(){
		return this.filter;
	}

	public String getTypeName() {
		if(this.type == DELETE_ALL)
			return DELETE_ALL_NAME;
		else if(this.type == DELETE_ONLY)
			return DELETE_ONLY_NAME;
		else return "";
	}

	
	public String getCaller(){
		// Example: package "a.b", class "C" and ids {2, 5} with the asterisk flag set give
		// "a.b.C(2,5,*)".
		return callerPackage + "."+callerClass+"("+idToString(callerId, callerCanIncludeOtherId)+")";
	}
	
	public String getCallee(){
		// Each of the three parts falls back to the caller's value on its own same-flag,
		// independently of the other two.
		String cPackage;
		if(samePackage){
			cPackage = callerPackage;
		}
		else{
			cPackage = calleePackage;
		}
		
		String cClass;
		if(sameClass){
			cClass = callerClass;
		}
		else{
			cClass = calleeClass;
		}
		
		Set<Integer> cId;
		boolean  ciOther;
		
		if(sameId){
			cId = callerId;
			ciOther=callerCanIncludeOtherId;
		}
		else{
			cId=calleeId;
			ciOther=calleeCanIncludeOtherId;
		}
		
		return cPackage+"."+cClass+"("+idToString(cId, ciOther)+")";
	}

	/**
	 * Each id is written followed by a comma. The last comma is then replaced by "*" when ciOther
	 * is set, or removed otherwise. {2, 5} gives "2,5,*" or "2,5"; an empty or null set gives "*"
	 * or an empty string.
	 */
	private String idToString(Set<Integer> callerId,
			boolean ciOther) {
		StringBuffer buffer = new StringBuffer();
		if(callerId == null || callerId.isEmpty()){
			if(ciOther)
				buffer.append("*");
		}
		else{
			Iterator<Integer> it = callerId.iterator();
			while(true){
				if(!it.hasNext())
					break;
				buffer.append(it.next()+",");
			}
			if(ciOther)
				buffer.append("*");
			else
				buffer.deleteCharAt(buffer.length()-1);
		}
		return buffer.toString();
	}

	public String getCalleeClass() {
		return calleeClass;
	}
	
	public Set<Integer> getCalleeId() {
		return calleeId;
	}
	
	public String getCalleePackage() {
		return calleePackage;
	}
	
	public String getCallerClass() {
		return callerClass;
	}
	
	public Set<Integer> getCallerId() {
		return callerId;
	}
	
	public String getCallerPackage() {
		return callerPackage;
	}

	public String getMethodName() {
		return methodName;
	}
	
	public boolean isSameClass() {
		return sameClass;
	}
	
	public boolean isSameId() {
		return sameId;
	}

	public boolean isSamePackage() {
		return samePackage;
	}
	
	public int getType(){
		return this.type;
	}
}
