package bralazo.staticdata;

/**
 * AccessableElement indicates the element is accessed with accessibility like Java. 
 * Designed to apply to construct similar scoping mechanics.
 */

public interface AccessableElement {
	
	/**
	 * @return AccessModifier
	 * Return an AccessModifer that indicates the accessibility of this element.
	 */
	public AccessModifier getAccessModifier();
	
	/**
	 * @return ClassData
	 * Return the ClassData of which this element is a member.
	 */
	public ClassData getBelongClass();
	
	/**
	 * @return String
	 * Get the name of the accessible element.
	 */
	public String getName();
	
}
