package bralazo.staticdata;

/**
 * Modifier is the generic interface for various sorts of modifiers applied to elements accessed by a method analyzer (such as accessibility specifiers).
 */

public interface Modifier {
	
	/**
	 * @return
	 * Get the name of this modifier.
	 */
	public String getModifierName();
	
}
