/*
 * Single shared object for the void type, named "void" in source form and "V" as a bytecode
 * descriptor; the private constructor leaves getInstance as the only way to obtain it.
 */
package bralazo.staticdata.java.data;

/**
 * void型表現クラス
 */
public class VoidType implements JavaType {
	private static final String NAME = "void";
	
	private static final VoidType singleton = new VoidType();
	
	private VoidType() {
	}
	
	public static VoidType getInstance() {
		return VoidType.singleton;
	}
	
	@Override
	public String getTypeName() {
		return VoidType.NAME;
	}
	
	@Override
	public String toString() {
		return getTypeName();
	}
	
	@Override
	public String getSimpleTypeName() {
		return VoidType.NAME;
	}
	/* (non-Javadoc)
	 * @see bralazo.staticdata.java.data.JavaType#getSimpleJavaTypeName()
	 */
	@Override
	public String getSimpleJavaTypeName() {
		return "V";
	}
}
