/*
 * Supplies one fixed instance for each of five access levels, pairing an enum value with its
 * lowercase name; callers look instances up by enum or by name instead of constructing them.
 */
package bralazo.staticdata.java.data;

import bralazo.staticdata.AccessModifier;

public class JavaAccessModifier implements AccessModifier {
	public enum ACCESS_MODIFIER {
		PUBLIC,PROTECTED,PACKAGE,PRIVATE,UNDECIDED
	};
	
	/**
	 * Must stay declared above instances: static fields initialize in textual order and the
	 * constructor reads this table, so moving it below would throw a NullPointerException during
	 * class initialization.
	 */
	private static final String[] modifierNames = { "public" , "protected" , "package" , "private" , "undecided" };
	
	private static final JavaAccessModifier[] instances = {
		new JavaAccessModifier(ACCESS_MODIFIER.PUBLIC, 0),
		new JavaAccessModifier(ACCESS_MODIFIER.PROTECTED, 1),
		new JavaAccessModifier(ACCESS_MODIFIER.PACKAGE, 2),
		new JavaAccessModifier(ACCESS_MODIFIER.PRIVATE, 3),
		new JavaAccessModifier(ACCESS_MODIFIER.UNDECIDED, 4)
	};
	
	private final ACCESS_MODIFIER modifier;
	/**
	 * @return Returns the modifier.
	 */
	public ACCESS_MODIFIER getModifier() {
		return this.modifier;
	}
	private final String modifierName;
	static public JavaAccessModifier getInstance(ACCESS_MODIFIER modifier) {
		for ( JavaAccessModifier instance : instances ) {
			if (instance.getModifier() == modifier) {
				return instance;
			}
		}
		return null;
	}
	
	/**
	 * Matches the exact lowercase text, so "package" gives PACKAGE while "Public", null or any
	 * unknown name gives null.
	 */
	static public JavaAccessModifier getInstance(String name) {
		for (JavaAccessModifier instance : instances) {
			if (instance.getModifierName().equals(name)) {
				return instance;
			}
		}
		return null;
	}
	/**
	 * @param modifier
	 * @param nameIndex index into the modifier name table
	 */
	private JavaAccessModifier(ACCESS_MODIFIER modifier , int nameIndex) {
		super();
		this.modifier = modifier;
		this.modifierName = modifierNames[nameIndex];
	}
	@Override
	public String getModifierName() {
		return this.modifierName;
	}
	@Override
	public String toString() {
		return getModifierName();
	}
}
