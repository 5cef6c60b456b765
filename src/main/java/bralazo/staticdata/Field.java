package bralazo.staticdata;

/**
 * Field is the representation of a field of a class that can be accessed by the method analyzing. 
 * In Java, an Field instance represents the contents of a Java field.
 */

public interface Field extends AccessableElement{

	/**
	 * @return type
	 * Get the type of the field.
	 */
	public Type getType();
	
	/**
	 * @return
	 * Get the name of the class field.
	 */
	public String getName();
	
	/**
	 * @return
	 * Check if the field is a class field (e.g. in Java, if it is a static field).
	 */
	public boolean isClassField();
	
	/**
	 * @return
	 * Check if the field is an instance field (e.g. in Java, if it is not a static field).
	 */
	public boolean isInstanceField();
	
	/**
	 * @return access modifier
	 * Get the access modifier of the field.
	 */
	public AccessModifier getAccessModifier();
	
	
	/**
	 * Class this field is a member of. Redeclared from AccessableElement with the same contract.
	 */
	public ClassData getBelongClass();
}
