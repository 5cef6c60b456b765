package bralazo.staticdata;

/**
 * Type, the generic representation of a type of object, e.g. an object type (class), a basic type, etc.
 */

public interface Type {
	/**
	 * @return
	 * Get the full qualified name of the class (including namespace qualifiers).
	 */
	public String getTypeName();
	
	/**
	 * @return
	 * Get the simple name of the class (without any namespace qualifiers).
	 */
	public String getSimpleTypeName();
}
