/*
 * Tests class and method names against a pattern. Without '*' the name must equal the pattern;
 * otherwise matches() lets each '*' stand for any run of characters. Null input never matches.
 */
package bralazo.staticdata;

public class StaticDataBuildFilter {

	
	
	public StaticDataBuildFilter(String pattern) {
		this.pattern = pattern;
		nullTerminatedPattern = pattern + '\0';
		containsAsterisk = pattern.contains("*");
	}
	
	public boolean filterOutClass(ClassData cl) {

		boolean result = false;
		if (cl!=null) {
			String text = cl.getFullName();
			if (!containsAsterisk) {
				result = text.equals(pattern);
			} else {
				result = matches(text);				
			}
		}
		return result;
	}

	
	
	
	
	
	public boolean filterOutMethod(MethodData method) {
		
		boolean result = false;		
		if (method!=null) {
			// Nothing separates the two parts, so class a.B with method run is tested as "a.Brun".
			String text = method.getBelongClass().getFullName() +
			   				   method.getName();
			if (!containsAsterisk) {
				result = text.equals(pattern);
			} else {
				result = matches(text);								
			}
		}
		return result;
	}
	
	
	// wildcard match where '*' stands for any sequence of characters
	private boolean matches (String text) {
		
		// Both strings end in '\0', so a match needs both ends reached at the same step; the loop
		// also runs at least once, so states is never null on return.
		text = text + '\0';
		
		int n = nullTerminatedPattern.length();
		boolean[] states = null;
		boolean[] old = new boolean[n+1];
		old[0] = true;
		
		for (int i=0;i<text.length();i++) {
			
			char c = text.charAt(i);
			states = new boolean[n+1];
			for (int j=0;j<n;j++) {
				char p = nullTerminatedPattern.charAt(j);
				if (old[j]) {
					if (p=='*') {
						// Marking the next position in old lets '*' match nothing: the pattern
						// character after it is tried against this same c when j reaches it, e.g.
						// "a*" matches "a".
						old[j+1] = true;
						states[j] = true;
						states[j+1] = true;
					} else if (p==c) {
						states[j+1] = true;
					}
				}
			}
			old = states;
		}
		return states[n];
	}
	
	
	private final String pattern;
	private final String nullTerminatedPattern;
	private final boolean containsAsterisk;
}
