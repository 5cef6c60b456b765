package bralazo.staticdata.java;

import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaClassOrInterface;
import bralazo.staticdata.java.data.JavaField;
import bralazo.staticdata.java.data.JavaMethod;

/**
 * Analysis module of Java class data, such as BCEL JavaClass.
 */
public interface JavaStaticAnalyzeModule {

  /**
   * True when the class data can be loaded. Builders skip every class for which this returns
   * false.
   */
  boolean isAnalyableClassOrInterface(JavaClassOrInterface cl);

  /**
   * retrieve Super class name from specified class
   *
   * @param cl
   * @return null is there is no super class name.
   */
  String getSuperClassName(JavaClassOrInterface cl);

  /**
   * retrieve Super class from specified class
   *
   * @param cl
   * @return null if there is no super class.
   */
  JavaClassOrInterface getSuperClass(JavaClassOrInterface cl);

  /**
   * retrieve name of Interface implemented by specified class
   *
   * @param cl
   * @return null if the class cannot be analyzed.
   */
  String[] getImplementInterfaceNames(JavaClassOrInterface cl);

  /**
   * retrieve Interface implemented by specified class
   *
   * @param cl
   * @return null if the class cannot be analyzed.
   */
  JavaClassOrInterface[] getImplementInterfaces(JavaClassOrInterface cl);

  /**
   * retrieve Method belong to specified class.
   *
   * @param cl
   * @return null if the class cannot be analyzed.
   */
  JavaMethod[] getMethods(JavaClassOrInterface cl);

  /**
   * retrieve access modifier of the method.
   *
   * @param method
   */
  JavaAccessModifier getAccessModifier(JavaMethod method);

  /**
   * True when the method is declared abstract.
   */
  boolean isAbstruct(JavaMethod method);

  boolean isStatic(JavaMethod method);

  /**
   * Returns null if the class cannot be analyzed. Otherwise there is one entry per declared field.
   */
  JavaField[] getFields(JavaClassOrInterface cl);

  /**
   * Returns the declared access of the field.
   */
  JavaAccessModifier getAccessModifier(JavaField field);

  boolean isStatic(JavaField field);


}
