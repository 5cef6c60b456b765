/*
 * Provides eight shared primitive type objects, one per id constant, and maps each id to its
 * source name and its one-letter bytecode descriptor through parallel tables. The constructor is
 * private, so instances come only from the lookups by name or by id and the same primitive is
 * always the same object.
 */
package bralazo.staticdata.java.data;

/**
 * プリミティブ型定義
 */
public class PrimitiveType implements JavaType {
	/**
	 * int型プリミティブ定数
	 */
	public static final int INT = 0;
	/**
	 * long型プリミティブ定数
	 */
	public static final int LONG = 1;
	/**
	 * boolean型プリミティブ定数
	 */
	public static final int BOOLEAN = 2;
	/**
	 * short型プリミティブ定数
	 */
	public static final int SHORT = 3; 
	/**
	 * byte型プリミティブ定数
	 */
	public static final int BYTE = 4;
	/**
	 * double型プリミティブ定数
	 */
	public static final int DOUBLE = 5;
	/**
	 * char型プリミティブ定数
	 */
	public static final int CHAR = 6;
	/**
	 * float型プリミティブ定数
	 */
	public static final int FLOAT = 7;
	

	/**
	 * NAME, SIMPLE_NAME and INSTANCES are indexed by the id constants, so all three must keep the
	 * INT to FLOAT order; id 1 gives "long" and "J".
	 */
	private static final String[] NAME =
	{ "int" , "long" , "boolean" , "short" , "byte" , "double" , "char" , "float" };
	private static final String[] SIMPLE_NAME =
	{ "I" , "J" , "Z" , "S" , "B" , "D" , "C" , "F" };
	private static final PrimitiveType[] INSTANCES =
	new PrimitiveType[] {
		new PrimitiveType(INT) ,
		new PrimitiveType(LONG) ,
		new PrimitiveType(BOOLEAN) ,
		new PrimitiveType(SHORT) ,
		new PrimitiveType(BYTE) ,
		new PrimitiveType(DOUBLE) ,
		new PrimitiveType(CHAR) ,
		new PrimitiveType(FLOAT)
	};
	private final int type;
	private PrimitiveType(int id) {
		this.type = id;
	}

	@Override
	public String getTypeName() {
		return NAME[this.type];
	}
	
	@Override
	public String toString() {
		return getTypeName();
	}
	/* (non-Javadoc)
	 * @see bralazo.staticdata.java.data.JavaType#getSimpleJavaTypeName()
	 */
	@Override
	public String getSimpleJavaTypeName() {
		return SIMPLE_NAME[this.type];
	}
	
	@Override
	public String getSimpleTypeName() {
		return NAME[this.type];
	}
	
	public int getType() {
		return this.type;
	}
	
	/**
	 * Linear scan that stops on a match or when i reaches the table length; "double" stops at 5
	 * and returns INSTANCES[5], while "void", a class name or null run off the end and give null.
	 */
	public static PrimitiveType getInstance(String name) {
		int i = 0;
		while (!NAME[i].equals(name)) {
			i++;
			if (i >= NAME.length) {
				break;
			}
		}
		if (i < NAME.length) {
			return INSTANCES[i];
		} else {
			return null;
		}
	}
	
	public static PrimitiveType getInstance(int index) {
		// An index outside the tables gives null.
		if (index >= 0 && index < INSTANCES.length) {
			return INSTANCES[index];
		} else {
			return null;
		}
	}
}
