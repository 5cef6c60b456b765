/*
 * Keeps one JavaPackage per name in a static registry: makePackage creates on first request and
 * returns the existing object afterwards, while getPackage only reads and gives null for unknown
 * names. Class and interface lookups pass this package on to JavaClassOrInterface. Equality is
 * object identity, and since the constructor is private and makePackage stores one object per
 * name, identity agrees with comparing names.
 */
package bralazo.staticdata.java.data;

import bralazo.staticdata.IllegalStaticDataConditionException;

import java.util.HashMap;
import java.util.Map;

/**
 * パッケージ表現クラス
 */
public class JavaPackage {
	private static final Map<String , JavaPackage> packages =
		new HashMap<String , JavaPackage>();
	
	private final String name;
	private JavaPackage(String name) {
		super();
		// A null name throws NullPointerException here, before makePackage stores anything.
		this.name = name.intern();
	}
	
	/**
	 * 指定の名前のパッケージを取得する。
	 * 存在しない場合はnullを返す
	 * @param packageName
	 * @return
	 */
	public static JavaPackage getPackage(String packageName) {
		if (packages.containsKey(packageName)) {
			return packages.get(packageName);
		} else {
			return null;
		}
	}
	
	/**
	 * 指定の名前のパッケージを作成する。
	 * 指定の名前のパッケージがすでに存在する場合はそれを返す。
	 * @param packageName
	 * @return
	 */
	public static JavaPackage makePackage(String packageName) {
		if (packages.containsKey(packageName)) {
			return packages.get(packageName);
		} else {
			JavaPackage newPackage = new JavaPackage(packageName);
			packages.put(packageName, newPackage);
			return newPackage;
		}
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * 自分のパッケージにある指定の名前のクラスを取得する。
	 * @param className
	 * @return
	 * @throws IllegalStaticDataConditionException 
	 */
	public JavaClassOrInterface getClass(String className) throws IllegalStaticDataConditionException {
		// Delegates with this package as the lookup scope; the declared exception comes from
		// JavaClassOrInterface.
		return JavaClassOrInterface.getClass(this , className);
	}
	
	public JavaClassOrInterface getInterface(String interfaceName) throws IllegalStaticDataConditionException {
		return JavaClassOrInterface.getInterface(this , interfaceName);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JavaPackage) {
			JavaPackage pack = (JavaPackage)o;
			if (this == pack) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(o);
		}
	}
}
