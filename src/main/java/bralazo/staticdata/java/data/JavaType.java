package bralazo.staticdata.java.data;

import bralazo.staticdata.Type;

/**
 * Every type also provides its bytecode descriptor, such as "I" or "[I".
 */
public interface JavaType extends Type {
	/**
	 * get simple signature of this type in java bytecode
	 * @return
	 */
	public String getSimpleJavaTypeName();
}
