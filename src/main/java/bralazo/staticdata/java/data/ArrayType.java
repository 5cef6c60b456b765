/*
 * Represents an array type built on a component JavaType and caches one instance per component, so
 * asking again with the same component returns the same object, named for example "int[]" with
 * descriptor "[I".
 */
package bralazo.staticdata.java.data;

import java.util.HashMap;
import java.util.Map;

public class ArrayType implements ReferenceType {
	private static final Map<JavaType, ArrayType> arrays = new HashMap<JavaType, ArrayType>();
	private final JavaType type;
	/**
	 * Looks up the static cache first and creates an instance only when it is missing, so callers
	 * can compare array types with ==.
	 */
	public static ArrayType getInstance(JavaType type) {
		if (arrays.containsKey(type)) {
			return arrays.get(type);
		} else {
			ArrayType newArray = new ArrayType(type);
			arrays.put(type , newArray);
			return newArray;
		}
	}
	private ArrayType(JavaType type) {
		this.type = type;
		this.text = new StringBuilder().append(type.getTypeName()).append("[]").toString().intern();
	}
	
	private final String text;
	@Override
	public String getTypeName() {
		return this.text;
	}
	@Override
	public String toString() {
		return this.text;
	}
	@Override
	public String getSimpleTypeName() {
		return this.text;
	}
	
	@Override
	public String getSimpleJavaTypeName() {
		return new StringBuilder().append("[").append(this.type.getSimpleJavaTypeName()).toString();
	}
}
