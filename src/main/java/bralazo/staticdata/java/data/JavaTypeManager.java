/*
 * Turns type names into shared JavaType objects: getType reads source spellings such as "int[]" or
 * "java.lang.String", and getTypeFromJavaNativeFormat rewrites a bytecode descriptor into that
 * spelling before passing it to getType.
 */
package bralazo.staticdata.java.data;

import bralazo.staticdata.java.JavaStaticDataAccessor;

public class JavaTypeManager {
	/**
	 * from literal of java source file.
	 * DO NOT USE FOR JAVA VM NATIVE FORMAT NAME.
	 * @param name
	 * @return
	 */
	public static JavaType getType(String name) {
		// Checks run void, then array suffix, then primitives, and any other name goes to
		// makeClassOrInterface; "int[][]" strips one "[]" per level and yields an ArrayType of an
		// ArrayType of int, while "[]" alone is too short to count as an array.
		if (name.equals("void")) {
			return VoidType.getInstance();
		} else if (name.length() > 2 && name.substring(name.length() - 2).equals("[]")) {
			return ArrayType.getInstance(getType(name.substring(0, name.length() - 2)));
		} 
		{
			PrimitiveType primitive = PrimitiveType.getInstance(name);
			if (primitive != null) {
				return primitive;
			}
		}
		{
			return JavaStaticDataAccessor.getInstance().makeClassOrInterface(name);
		}
	}
	/**
	 * from java native format name.
	 * @param text
	 * @return
	 */
	public static JavaType getTypeFromJavaNativeFormat(String text) {
		StringBuffer buffer = new StringBuffer();
		int arrayCount = 0;
		int i = 0;
		// Example: "[[I" counts two brackets, appends "int", "[][]" and a comma;
		// "Ljava/lang/String;" copies up to ';', turns '/' into '.', and sets i to the ';' so the
		// i++ below steps past it.
		while (i < text.length()) {
			while (i < text.length() && text.charAt(i) == '[') {
				arrayCount++;
				i++;
			}
			if (i < text.length()) {
				char c = text.charAt(i);
				switch (c) {
				case 'B':
					buffer.append("byte");
					break;
				case 'C':
					buffer.append("char");
					break;
				case 'D':
					buffer.append("double");
					break;
				case 'F':
					buffer.append("float");
					break;
				case 'I':
					buffer.append("int");
					break;
				case 'J':
					buffer.append("long");
					break;
				case 'L':
					int end = text.indexOf(';', i);
					String subString = text.substring(i + 1 , end);
					buffer.append(subString.replace('/', '.'));
					i = end;
					break;
				case 'S':
					buffer.append("short");
					break;
				case 'V':
					buffer.append("void");
					break;
				case 'Z':
					buffer.append("boolean");
					break;
				default:
				}
				i++;
			}
			for (int j = 0; j < arrayCount; j++) {
				buffer.append("[]");
			}
			arrayCount = 0;
			buffer.append(",");
		}
		// Cuts the trailing comma; an empty text leaves the buffer empty, so substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		return getType(buffer.substring(0 , buffer.length() - 1));
	}
}
