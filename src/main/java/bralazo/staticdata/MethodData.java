package bralazo.staticdata;

import java.util.Collection;

/**
 * MethodData is the representation of methods that can be accessed by the method analyzing. 
 * In Java, an MethodData instance represents the contents of a Java MethodInfo struct (method_info).
 */

public interface MethodData extends AccessableElement{

	/**
	 * @return
	 * Get the name of the method (without an MethodData qualifiers).
	 */
	public String getName();
	
	/**
	 * @return
	 * Get a string representation of the method. This typically looks like className.methodName(argype).returnType.
	 */
	@Override
	public String toString();
	
	/**
	 * @return
	 * Get the unique method signature of the method. This typically looks like className.methodName([argType]+).returnType.
	 */
	public String getSignature();
	
	/**
	 * @return Type of return value.
	 */
	public Type getReturnType();
	
	/**
	 * @return
	 * Get the array of arguments that the method takes when called. If the method takes no arguments, this should return an array with length zero (or null).
	 */
	public Type[] getArgmentTypes();
	
	/**
	 * @return
	 * Get the number of arguments that this method takes when called. If the method takes no arguments, this should return zero.
	 */
	public int getArgmentNum();
	
	
	/**
	 * Class this method is a member of. Redeclared from AccessableElement with the same contract.
	 */
	public ClassData getBelongClass();
	
	
	/**
	 * @return
	 * Check if the method is a constructor.
	 */
	public boolean isConstructor();
	
	/**
	 * @return
	 * Check if the method is an abstract method (e.g. in Java, if it is declared as abstract).
	 */
	public boolean isAbstractMethod();
	
	/**
	 * @return
	 * Get the access modifier of the method (e.g. in Java, public, protected, private, or default).
	 */
	public AccessModifier getAccessModifier();
	
	
	/**
	 * 
	 * @return
	 * Get the overwritten method.
	 * this method is overwriting one or more other methods that are defined in a superclass (e.g. in Java, this method's class is a subclass of the overwritten method's class)
	 */
	public Collection<MethodData> getOverWrideMethods();
	
	
	/**
	 * Adds a method that this one overrides, the kind getOverWrideMethods describes.
	 */
	public void addOverWrideMethod(MethodData overWrideMethod);
	
	/**
	 * The reverse direction of addOverWrideMethod: adds a method that overrides this one. Both
	 * take MethodData, so mixing the two up goes undetected at compile time.
	 */
	public void addOverWrider(MethodData overWrideMethod);
	
	
}
