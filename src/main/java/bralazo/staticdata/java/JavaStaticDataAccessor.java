package bralazo.staticdata.java;

import bralazo.staticdata.AccessModifier;
import bralazo.staticdata.ClassData;
import bralazo.staticdata.Field;
import bralazo.staticdata.IllegalStaticDataConditionException;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.StaticDataAccessor;
import bralazo.staticdata.Type;
import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaClassOrInterface;
import bralazo.staticdata.java.data.JavaField;
import bralazo.staticdata.java.data.JavaMethod;
import bralazo.staticdata.java.data.JavaPackage;
import bralazo.staticdata.java.data.JavaType;
import bralazo.utility.Pair;

/**
 * interface to access(manipulate) Class data, Method data, Field data and Package data.
 */
public class JavaStaticDataAccessor extends StaticDataAccessor {

  /**
   * Created eagerly. Every make* call in the program goes through this one instance and its single
   * builder.
   */
  private static JavaStaticDataAccessor singleton = new JavaStaticDataAccessor();

  public static JavaStaticDataAccessor getInstance() {
    return singleton;
  }

  /**
   * While this is null, make* calls only register objects and build no static data.
   */
  private JavaStaticDataBuilder builder = null;

  private JavaStaticDataAccessor() {
    // nop
  }


  /**
   * Splits at the last '.' and falls back to the last '/' only when there is no dot.
   * "java.lang.String" gives ("java.lang", "String"), "java/lang/String" gives ("java/lang",
   * "String"), and "Foo" gives ("", "Foo"). A mixed name such as "a/b.C" splits at the dot into
   * ("a/b", "C").
   */
  private Pair<String, String> separateNames(String fullClassName) {
    String packageName = null;
    String coiName = null;

    int index = fullClassName.lastIndexOf('.');
    if (index == -1) {
      index = fullClassName.lastIndexOf('/');
    }
    if (index == -1) {
      packageName = "";
      coiName = fullClassName;
    } else {
      packageName = fullClassName.substring(0, index);
      coiName = fullClassName.substring(index + 1);
    }

    return new Pair<String, String>(packageName, coiName);
  }

  /**
   * This does nothing when no builder is set or the argument is null.
   */
  public void buildStaticClassData(JavaClassOrInterface jcoi) {
    if (builder != null && jcoi != null) {
      builder.buildClassData(jcoi);
    }
  }

  public void buildStaticMethodData(JavaMethod method) {
    if (builder != null && method != null) {
      builder.buildMethodData(method);
    }
  }

  public void buildStaticFieldData(JavaField field) {
    if (builder != null && field != null) {
      builder.buildFieldData(field);
    }
  }

  /**
   * package accessor
   */
  public JavaPackage makePackage(String packageName) {
    return JavaPackage.makePackage(packageName);
  }

  /**
   * package accessor
   */
  public JavaPackage getPackage(String packageName) {
    return JavaPackage.getPackage(packageName);
  }

  /**
   * package accessor
   */
  public boolean hasPackage(String packageName) {
    if (JavaPackage.getPackage(packageName) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * class accessor
   *
   * @param className
   * @return
   */
  public boolean hasClass(String className) {
    if (getClass(className) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * interface accessor
   *
   * @param interfaceName
   * @return
   */
  public boolean hasInterface(String interfaceName) {
    if (getInterface(interfaceName) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * class or interface accessor
   *
   * @param name
   * @return
   */
  public boolean hasClassOrInterface(String name) {
    // A name counts if it is registered either as a class or as an interface.
    if (!hasClass(name) && !hasInterface(name)) {
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see bralazo.staticdata.StaticDataAccessor#hasClassData(java.lang.String)
   */
  public boolean hasClassData(String fullClassName) {
    return hasClassOrInterface(fullClassName);
  }

  /**
   * class accessor
   *
   * @param pack
   * @param className
   * @return
   */
  public JavaClassOrInterface getClass(JavaPackage pack, String className) throws IllegalStaticDataConditionException {
    return JavaClassOrInterface.getClass(pack, className);
  }

  /**
   * class accessor
   *
   * @param packageName
   * @param className
   * @return
   */
  public JavaClassOrInterface getClass(String packageName, String className) throws IllegalStaticDataConditionException {
    // Lookup only. An unknown package yields null and is not created, unlike the make* methods.
    JavaPackage pack = getPackage(packageName);
    if (pack == null) {
      return null;
    }
    return getClass(pack, className);
  }

  /**
   * class accessor
   *
   * @param fullName
   * @return
   */
  public JavaClassOrInterface getClass(String fullName) throws IllegalStaticDataConditionException {
    Pair<String, String> names = separateNames(fullName);
    return getClass(names.getFirst(), names.getSecond());
  }

  /**
   * interface accessor
   *
   * @param pack
   * @param interfaceName
   * @return
   */
  public JavaClassOrInterface getInterface(JavaPackage pack, String interfaceName) throws IllegalStaticDataConditionException {
    return JavaClassOrInterface.getInterface(pack, interfaceName);
  }

  /**
   * interface accessor
   *
   * @param packageName
   * @param interfaceName
   * @return
   */
  public JavaClassOrInterface getInterface(String packageName, String interfaceName) throws IllegalStaticDataConditionException {
    JavaPackage pack = getPackage(packageName);
    if (pack == null) {
      return null;
    }
    return getInterface(pack, interfaceName);
  }

  /**
   * interface accessor
   *
   * @param fullName
   * @return
   */
  public JavaClassOrInterface getInterface(String fullName) throws IllegalStaticDataConditionException {
    Pair<String, String> names = separateNames(fullName);
    return getInterface(names.getFirst(), names.getSecond());

  }

  /**
   * class or interface accessor.
   *
   * @param pack
   * @param name
   * @return
   */
  public JavaClassOrInterface getClassOrInterface(JavaPackage pack, String name) {
    return JavaClassOrInterface.getClassOrInterface(pack, name);
  }

  /**
   * class or interface accessor.
   *
   * @param packageName
   * @param name
   * @return
   */
  public JavaClassOrInterface getClassOrInterface(String packageName, String name) {
    JavaPackage pack = getPackage(packageName);
    if (pack == null) {
      return null;
    }
    return getClassOrInterface(pack, name);
  }

  /**
   * class or interface accessor.
   *
   * @param fullName
   * @return
   */
  public JavaClassOrInterface getClassOrInterface(String fullName) {
    Pair<String, String> names = separateNames(fullName);
    return getClassOrInterface(names.getFirst(), names.getSecond());

  }

  /* (non-Javadoc)
   * @see bralazo.staticdata.StaticDataAccessor#getClassData(java.lang.String)
   */
  public ClassData getClassData(String fullName) {
    return getClassOrInterface(fullName);
  }


  /**
   * class build method
   *
   * @param pack
   * @param className
   * @return
   */
  public JavaClassOrInterface makeClass(JavaPackage pack, String className) throws IllegalStaticDataConditionException {
    // The class is registered before it is built, so recursive builds of supertypes and members
    // find this same object.
    JavaClassOrInterface newClass = JavaClassOrInterface.makeClass(pack, className);
    buildStaticClassData(newClass);
    return newClass;
  }

  /**
   * class build method
   *
   * @param packageName
   * @param className
   * @return
   */
  public JavaClassOrInterface makeClass(String packageName, String className) throws IllegalStaticDataConditionException {
    // makePackage creates the package as needed.
    return makeClass(makePackage(packageName), className);
  }

  /**
   * class build method
   *
   * @param fullName
   * @return
   */
  public JavaClassOrInterface makeClass(String fullName) throws IllegalStaticDataConditionException {
    Pair<String, String> names = separateNames(fullName);
    return makeClass(names.getFirst(), names.getSecond());

  }

  /**
   * interface build method
   *
   * @param pack
   * @param interfaceName
   * @return
   */
  public JavaClassOrInterface makeInterface(JavaPackage pack, String interfaceName) throws IllegalStaticDataConditionException {
    JavaClassOrInterface newClass = JavaClassOrInterface.makeInterface(pack, interfaceName);
    buildStaticClassData(newClass);
    return newClass;
  }

  /**
   * interface build method
   *
   * @param packageName
   * @param interfaceName
   * @return
   */
  public JavaClassOrInterface makeInterface(String packageName, String interfaceName) throws IllegalStaticDataConditionException {
    return makeInterface(makePackage(packageName), interfaceName);
  }

  /**
   * interface build method
   *
   * @param fullName
   * @return
   */
  public JavaClassOrInterface makeInterface(String fullName) throws IllegalStaticDataConditionException {
    Pair<String, String> names = separateNames(fullName);
    return makeInterface(names.getFirst(), names.getSecond());

  }

  /**
   * class or interface build method
   *
   * @param pack
   * @param name
   * @return
   */
  public JavaClassOrInterface makeClassOrInterface(JavaPackage pack, String name) {
    JavaClassOrInterface newClass = JavaClassOrInterface.makeClassOrInterface(pack, name);
    buildStaticClassData(newClass);
    return newClass;
  }

  /**
   * class or interface build method
   *
   * @param packageName
   * @param name
   * @return
   */
  public JavaClassOrInterface makeClassOrInterface(String packageName, String name) {
    return makeClassOrInterface(makePackage(packageName), name);
  }

  /**
   * class or interface build method
   *
   * @param fullName
   * @return
   */
  public JavaClassOrInterface makeClassOrInterface(String fullName) {
    Pair<String, String> names = separateNames(fullName);
    return makeClassOrInterface(names.getFirst(), names.getSecond());
  }

  /* (non-Javadoc)
   * @see bralazo.staticdata.StaticDataAccessor#makeClassData(java.lang.String)
   */
  public ClassData makeClassData(String fullClassName) {
    return makeClassOrInterface(fullClassName);
  }

  /* (non-Javadoc)
   * @see bralazo.staticdata.StaticDataAccessor#makeMethodData(bralazo.staticdata.ClassData, java.lang.String, bralazo.staticdata.Type, bralazo.staticdata.Type[], boolean, bralazo.staticdata.AccessModifier)
   */
  public MethodData makeMethodData(ClassData cl, String name, Type returnType, Type[] argTypes, boolean isStatic, AccessModifier modifier) {
    // Any argument that is not a Java kind makes the method return null without registering
    // anything.
    if (!(cl instanceof JavaClassOrInterface) || !(returnType instanceof JavaType) || !(argTypes instanceof JavaType[]) || !(modifier instanceof JavaAccessModifier)) {
      return null;
    }
    // Note the argument order: the return type comes before the name here.
    JavaMethod newMethod = JavaMethod.makeMethod((JavaClassOrInterface) cl,
            (JavaType) returnType,
            name,
            (JavaType[]) argTypes,
            isStatic,
            (JavaAccessModifier) modifier);
    buildStaticMethodData(newMethod);
    return newMethod;
  }

  /**
   * method build method for convenience.
   *
   * @param cl   this is class, interface or enum.
   * @param name method name.
   * @return
   */
  public JavaMethod makeMethod(ClassData cl, String name, Type returnType, Type[] argTypes, boolean isStatic, AccessModifier modifier) {
    // This returns null under the same conditions as makeMethodData.
    return (JavaMethod) makeMethodData(cl, name, returnType, argTypes, isStatic, modifier);
  }

  /**
   * method build method for convenience.
   *
   * @param fullClassName
   * @param returnType
   * @param methodName
   * @param args
   * @return
   */
  public JavaMethod makeMethod(String fullClassName, JavaType returnType, String methodName, JavaType[] args, boolean isStatic, JavaAccessModifier modifier) {
    // The owner is registered, and built if a builder is set, before the method is made.
    return (JavaMethod) makeMethodData(makeClassOrInterface(fullClassName), methodName, returnType, args, isStatic, modifier);
  }

  /**
   * method build method for convenience.
   *
   * @param packageName
   * @param coiName
   * @param returnType
   * @param methodName
   * @param args
   * @return
   */
  public JavaMethod makeMethod(String packageName, String coiName, JavaType returnType, String methodName, JavaType[] args, boolean isStatic, JavaAccessModifier modifier) {
    JavaClassOrInterface coi = makeClassOrInterface(packageName, coiName);
    return (JavaMethod) makeMethodData(coi, methodName, returnType, args, isStatic, modifier);
  }

  /**
   * method build method for convenience.
   *
   * @param pack
   * @param coiName
   * @param returnType
   * @param methodName
   * @param args
   * @return
   */
  public JavaMethod makeMethod(JavaPackage pack, String coiName, JavaType returnType, String methodName, JavaType[] args, boolean isStatic, JavaAccessModifier modifier) {
    return (JavaMethod) makeMethodData(makeClassOrInterface(pack, coiName), methodName, returnType, args, isStatic, modifier);
  }

  public JavaStaticDataBuilder getBuilder() {
    return builder;
  }

  public void setBuilder(JavaStaticDataBuilder builder) {
    // This only affects later make* calls. Objects made earlier stay unbuilt.
    this.builder = builder;
  }

  /* (non-Javadoc)
   * @see bralazo.staticdata.StaticDataAccessor#makeField(bralazo.staticdata.ClassData, java.lang.String, bralazo.staticdata.Type, boolean, bralazo.staticdata.AccessModifier)
   */
  public Field makeField(ClassData cl, String name, Type type, boolean isStatic, AccessModifier modifier) {
    if (!(cl instanceof JavaClassOrInterface) || !(type instanceof JavaType) || !(modifier instanceof JavaAccessModifier)) {
      return null;
    }
    // Note the argument order: the modifier comes before the static flag.
    JavaField field = JavaField.makeField((JavaClassOrInterface) cl, name, (JavaType) type, (JavaAccessModifier) modifier, isStatic);
    buildStaticFieldData(field);
    return field;
  }


}
