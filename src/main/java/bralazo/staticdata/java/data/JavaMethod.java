/*
 * Models a method of a class or interface and keeps a static registry from class to name to
 * overload list, so each class, name and list of argument type objects gets one JavaMethod.
 * makeMethod creates or returns entries, getMethod and hasMethod only read them, and the private
 * constructor builds a readable signature and a bytecode-style descriptor before registering with
 * its class through addMethod. resolveOverWride searches supertypes for a method with the same
 * name and descriptor, and addOverWrideMethod and addOverWrider record each link on both sides.
 */
package bralazo.staticdata.java.data;

import bralazo.staticdata.AccessModifier;
import bralazo.staticdata.ClassData;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JavaMethod implements MethodData {

	/**
	 * Either name marks a method as constructor or class initializer, and such methods are skipped
	 * by override resolution.
	 */
	public static final String CLASS_INIT_NAME = "<clinit>" ,
		CONSTRUCTOR_NAME = "<init>";
	
	/**
	 * Maps owning class to method name to the overloads with that name; makeMethod is the only
	 * writer.
	 */
	private static final Map<JavaClassOrInterface , Map<String , List<JavaMethod>>> cois =
		new HashMap<JavaClassOrInterface , Map<String , List<JavaMethod>>>();
	
	private final String name;
	private final JavaClassOrInterface coi;
	private final JavaType[] args;
	private final JavaType returnType;
	private final String signatureString , simpleSignatureString;
	private final boolean isConstructor , isClassInit;
	private boolean isAbstruct = false;
	/**
	 * Set to the modifier a method is made with; setAccessModifier changes it.
	 */
	private AccessModifier accssModifier = JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED);
	private final Set<MethodData> overWrideMethods = new HashSet<MethodData>();
	private final Set<MethodData> overWriders = new HashSet<MethodData>();
	private JavaMethod(JavaClassOrInterface coi, JavaType returnType , String name, JavaType[] args, boolean isStatic , JavaAccessModifier modifier) {
		this.name = name.intern();
		this.coi = coi;
		this.returnType = returnType;
		this.args = args;
		this.accssModifier = modifier;
		// Builds the readable signature, e.g. a method m of class C returning void with int and
		// long[] arguments gives "void C.m(int,long[])"; each argument gets a trailing comma and
		// the last one is deleted, and the length check keeps "(" from being deleted when there
		// are no arguments.
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(returnType.getTypeName());
		buffer.append(' ');
		buffer.append(coi.getTypeName());
		buffer.append('.');
		buffer.append(name);
		buffer.append('(');
		for (int i = 0; i < args.length; i++) {
			buffer.append(this.args[i].getTypeName());
			buffer.append(',');
		}
		if (args.length > 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		buffer.append(')');
		this.signatureString = buffer.toString().intern();
		
		// A method counts as a constructor when its name equals coi.getName() or is "<init>".
		if (coi.getName().equals(name) || name.equals(CONSTRUCTOR_NAME)) {
			this.isConstructor = true;
		} else {
			this.isConstructor = false;
		}
		if (name.equals(CLASS_INIT_NAME)) {
			this.isClassInit = true;
		} else {
			this.isClassInit = false;
		}
		
		// Argument descriptors in parentheses followed by the return descriptor, so the example
		// above gives "(I[J)V"; override matching compares this string.
		this.simpleSignatureString = makeSimpleSignature(this.returnType , this.args);
		coi.addMethod(this);
	}
	
	private String makeSimpleSignature(JavaType returnType , JavaType[] args) {
		StringBuffer buffer = new StringBuffer("(");
		for (JavaType type : args) {
			buffer.append(type.getSimpleJavaTypeName());
		};
		buffer.append(")");
		buffer.append(returnType.getSimpleJavaTypeName());
		return buffer.toString().intern();
	}
	
	protected void resolveOverWride(Collection<JavaClassOrInterface> superClasses , Set<JavaClassOrInterface> checked) {
		if (this.isConstructor || this.isClassInit) {
			return;
		}
		
		for ( JavaClassOrInterface superClass : superClasses ) {
			resolveOverWride(superClass , checked);
		}
	}
	
	/**
	 * Looks in superClass for a method with the same name and descriptor and links the first
	 * match; only when none matches does it climb into that type's super classes, implemented
	 * interfaces and super interfaces. The checked set stops revisits and cycles. Since the
	 * descriptor includes the return type, a method with another return type is not linked.
	 */
	protected void resolveOverWride(final ClassData superClass , final Set<JavaClassOrInterface> checked) {
		if (this.isConstructor || this.isClassInit) {
			return;
		}
		
		if (checked.contains(superClass)) {
			return;
		}
		
		// Every supertype reached must be a JavaClassOrInterface; any other ClassData makes this
		// cast throw ClassCastException.
		JavaClassOrInterface coi = (JavaClassOrInterface)superClass;
		checked.add(coi);
		
		String name = getName();
		String signature = getSignature();
		Collection<JavaMethod> superMethods = superClass.getMethods();
		boolean finded = false;
		for ( MethodData superMethod : superMethods ) {
			if (name.equals(superMethod.getName()) && signature.equals(superMethod.getSignature())) {
				this.addOverWrideMethod(superMethod);
				finded = true;
				break;
			}
		}
		if (!finded) {
			if (coi.hasSuperClasses()) {
				resolveOverWride(coi.getSuperClasses() , checked);
			} 
			if (coi.hasImplementInterfaces()) {
				resolveOverWride(coi.getImplementInterfaces() , checked);
			} 
			if (coi.hasSuperInterfaces()) {
				resolveOverWride(coi.getSuperInterfaces() , checked);
			}
		}
	}
	
	/**
	 * Starts a fresh checked set and searches the owner's super classes, implemented interfaces
	 * and super interfaces in that order; constructors and class initializers return at once. Only
	 * supertypes linked to the class at call time are searched.
	 */
	public void resolveOverWride() {
		if (this.isConstructor || this.isClassInit) {
			return;
		}
		
		Set<JavaClassOrInterface> checked = new HashSet<JavaClassOrInterface>();
		if (this.coi.hasSuperClasses()) {
			// このメソッドがあるクラスはスーパークラスを持つ
			// スーパークラスのメソッドと上書きの関係かどうかをチェック
			resolveOverWride(this.coi.getSuperClasses() , checked);
		} 
		if (this.coi.hasImplementInterfaces()) {
			resolveOverWride(this.coi.getImplementInterfaces() , checked);
		} 
		if (this.coi.hasSuperInterfaces()) {
			resolveOverWride(this.coi.getSuperInterfaces() , checked);
		}
		
	}
	
	/**
	 * get already created method.
	 * if no such method, return null.
	 * @param coi
	 * @param methodName
	 * @param args
	 * @return
	 */
	public static JavaMethod getMethod(JavaClassOrInterface coi, String methodName, JavaType[] args) {
		// Argument types are matched by identity, so this relies on shared type objects such as
		// the cached ArrayType and PrimitiveType instances; the return type is not compared.
		if (cois.containsKey(coi)){
			Map<String , List<JavaMethod>> methods = cois.get(coi);
			if (methods.containsKey(methodName)) {
				List<JavaMethod> methodList = methods.get(methodName);			
				for (JavaMethod method : methodList) {
					Type[] args2 = method.getArgmentTypes();
					if (args.length == args2.length) {
						boolean match = true;
						for (int i = 0; i < args.length; i++) {
							if (args[i] != args2[i]) {
								match = false;
								break;
							}
						}
						if (match) {
							return method;
						}
					}
				}
				return null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 指定のシグネチャーのメソッドがこのクラスオブジェクトにあるかどうかを調べる
	 * @param coi
	 * @param methodName
	 * @param args
	 * @return
	 */
	public static boolean hasMethod(JavaClassOrInterface coi, String methodName, JavaType[] args) {
		if (cois.containsKey(coi)){
			Map<String , List<JavaMethod>> methods = cois.get(coi);
			if (methods.containsKey(methodName)) {
				List<JavaMethod> methodList = methods.get(methodName);			
				for (JavaMethod method : methodList) {
					Type[] args2 = method.getArgmentTypes();
					if (args.length == args2.length) {
						boolean match = true;
						for (int i = 0; i < args.length; i++) {
							if (args[i] != args2[i]) {
								match = false;
								break;
							}
						}
						if (match) {
							return true;
						}
					}
				}
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * create new method object.
	 * if the same method already exists, return it.
	 * @param coi
	 * @param returnType
	 * @param methodName
	 * @param args
	 * @param isStatic
	 * @param modifier
	 * @return
	 */
	public static JavaMethod makeMethod(JavaClassOrInterface coi, JavaType returnType,
			String methodName, JavaType[] args, boolean isStatic, JavaAccessModifier modifier) {
		// A second call with the same class, name and argument type objects returns the first
		// method unchanged, even when the return type, static flag or modifier differ. A new
		// method is appended to its name's overload list, and the class map and list are created
		// on first use.
		if (cois.containsKey(coi)){
			Map<String , List<JavaMethod>> methods = cois.get(coi);
			if (methods.containsKey(methodName)) {
				List<JavaMethod> methodList = methods.get(methodName);			
				for (JavaMethod method : methodList) {
					Type[] args2 = method.getArgmentTypes();
					if (args.length == args2.length) {
						boolean match = true;
						for (int i = 0; i < args.length; i++) {
							if (args[i] != args2[i]) {
								match = false;
								break;
							}
						}
						if (match) {
							return method;
						}
					}
				}
				JavaMethod method = new JavaMethod(coi , returnType , methodName , args , isStatic , modifier);
				methodList.add(method);
				return method;
			} else {
				List<JavaMethod> methodList = new LinkedList<JavaMethod>();
				methods.put(methodName, methodList);
				JavaMethod method = new JavaMethod(coi , returnType , methodName , args , isStatic , modifier);
				methodList.add(method);
				return method;
			}
		} else {
			Map<String , List<JavaMethod>> methods = new HashMap<String , List<JavaMethod>>();
			cois.put(coi, methods);
			List<JavaMethod> methodList = new LinkedList<JavaMethod>();
			methods.put(methodName, methodList);
			JavaMethod method = new JavaMethod(coi , returnType , methodName , args , isStatic , modifier);
			methodList.add(method);
			return method;
		}
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}
	@Override
	public String toString() {
		return this.signatureString;
	}
	
	public String getSignature() {
		return this.simpleSignatureString;
	}
	
	/**
	 * @return Returns the coi.
	 */
	public JavaClassOrInterface getDefinedPlace() {
		return this.coi;
	}
	@Override
	public ClassData getBelongClass() {
		return this.coi;
	}
	
	@Override
	public Collection<MethodData> getOverWrideMethods() {
		return this.overWrideMethods;
	}
	
	public String getClassName() {
		return getDefinedPlace().getTypeName();
	}
	
	public JavaPackage getPackage() {
		return getDefinedPlace().getPackage();
	}
	
	public String getPackageName() {
		return getPackage().getName();
	}
	@Override
	public Type getReturnType() {
		return this.returnType;
	}
	@Override
	public Type[] getArgmentTypes() {
		return args;
	}
	@Override
	public int getArgmentNum() {
		return this.args.length;
	}
	
	@Override
	public boolean isConstructor() {
		return this.isConstructor;
	}

	/**
	 * Adds up the overload lists of every name; a class never given a method counts 0.
	 */
	public static int getMethodNum(JavaClassOrInterface coi) {
		int sum = 0;
		if (cois.containsKey(coi)) {
			Map<String , List<JavaMethod>> map = cois.get(coi);
			for ( List<JavaMethod> list : map.values() ) {
				sum += list.size();
			}
			return sum;
		} else {
			return sum;
		}
	}
	
	public static int getAllMethodNum() {
		int sum = 0;
		for ( JavaClassOrInterface jcoi : cois.keySet() ) {
			sum += getMethodNum(jcoi);
		}
		return sum;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality is object identity; makeMethod hands out one object per class, name and
		// argument types, so identity stands for that combination.
		if (o instanceof JavaMethod) {
			JavaMethod method = (JavaMethod)o;
			if (method == this) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(o);
		}
	}
	/**
	 * Adds before calling the other side, so when a JavaMethod calls back into addOverWrideMethod
	 * the contains check ends the exchange; after linking A.m to S.m, A.m's overridden set holds
	 * S.m and S.m's overriders hold A.m.
	 */
	public void addOverWrideMethod(final MethodData method) {
		if (!this.overWrideMethods.contains(method)) {
			this.overWrideMethods.add(method);
			method.addOverWrider(this);
		}
	}
	public void addOverWrider(final MethodData method) {
		if (!this.overWriders.contains(method)) {
			this.overWriders.add(method);
			method.addOverWrideMethod(this);
		}
	}
	
	@Override
	public boolean isAbstractMethod() {
		return this.isAbstruct;
	}
	
	public boolean isConcreatMethod() {
		return !this.isAbstruct;
	}
	
	public void setAbstractMethod(boolean isAbstruct) {
		this.isAbstruct = isAbstruct;
	}
	@Override
	public AccessModifier getAccessModifier() {
		return this.accssModifier;
	}
	
	
	public void setAccessModifier(JavaAccessModifier modifier) {
		this.accssModifier = modifier;
	}
}
