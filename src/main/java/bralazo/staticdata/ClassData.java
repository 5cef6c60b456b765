package bralazo.staticdata;

import bralazo.staticdata.java.data.JavaClassOrInterface;
import bralazo.staticdata.java.data.JavaMethod;

import java.util.Collection;

/**
 * ClassData is the representation of classes that can be accessed by the method analyzing. 
 * In Java, an ClassData instance represents the contents of a Java Class or an Interface file.
 */
public interface ClassData extends Type{

	/**
	 * @return
	 * Get the simple name of the class (without any namespace qualifiers).
	 */
	public String getName();
	
	/**
	 * @return
	 * Get the full qualified name of the class (including namespace qualifiers).
	 */
	public String getFullName();
	
	/**
	 * Namespace qualifiers of the class, the part that getFullName adds to getName.
	 * IllegalStaticDataConditionException, thrown by the add methods below, is unchecked, so
	 * callers are not forced to catch it.
	 */
	public String getNameSpace();
	
	/**
	 * @return
	 * Get the superclass that this class directly inherits from. 
	 * This could be any class for normal classes, or a interface for other interfaces.
	 */
	public Collection<JavaClassOrInterface> getSuperClasses();

	
	/**
	 * @return
	 * Get all subclasses that directly inherit from this class.
	 */
	public Collection<JavaClassOrInterface> getSubClasses();
	
	/**
	 * @return Collection
	 * Get all MethodData objects that belong to this class.
	 */
	public Collection<JavaMethod> getMethods();
	
	/**
	 * @param name
	 * @param argumentTypes
	 * @return boolean
	 * Return true if the class has a matching method.
	 */
	public boolean hasMethod(String name, Type[] argumentTypes);
	
	/**
	 * @param name
	 * @param argumentTypes
	 * @return MethodData
	 * Return the MethodData with the given signature.
	 */
	public MethodData getMethod(String name, Type[] argumentTypes);
	
	
	/**
	 * @param name
	 * @return boolean
	 * Return true if the class has a matched field.
	 */
	public boolean hasField(String name);
	
	/**
	 * @param name
	 * @return Field
	 * Return the Field with the given name.
	 */
	public Field getField(String name);
	
	/**
	 * @return Collection
	 * Return all fields that belong to this class.
	 */
	public Collection<Field> getFields();
	
	
	/**
	 * @param superClass
	 * @throws IllegalStaticDataConditionException
	 * Add a superclass to this class. This is used to build the class specification data.
	 */
	public void addSuperClass(ClassData superClass) throws IllegalStaticDataConditionException;
	
	/**
	 * @param subClass
	 * @throws IllegalStaticDataConditionException
	 * Add a subclass to this class. This is used to build the class specification data.
	 */
	public void addSubClass(ClassData subClass) throws IllegalStaticDataConditionException;

	/**
	 * @param other
	 * @return boolean
	 * return true if this class is an subclass of the other class.
	 */
	public boolean isSubClassOf(ClassData other);
}
