/*
 * Answers the analysis queries for class, method and field models by reading the matching class
 * files through BCEL's static Repository. Three maps cache BCEL objects per model: a class is
 * cached on its first successful lookup, and a method or field is cached when a scan of its owning
 * class finds it. getMethods also registers every method it creates. Supertypes and interfaces
 * become models through the JavaStaticDataAccessor singleton. When a builder is set, that
 * singleton's make methods call back into it, so a single query here can trigger building further
 * classes, which then query this module again. An unreadable class or an unmatched member gives
 * null, false or an UNDECIDED modifier.
 */
package bralazo.staticdata.java;

import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaClassOrInterface;
import bralazo.staticdata.java.data.JavaField;
import bralazo.staticdata.java.data.JavaMethod;
import bralazo.staticdata.java.data.JavaType;
import bralazo.staticdata.java.data.JavaTypeManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.Type;

/**
 * AnalyzeModule using BCEL
 */
public class BcelModule implements JavaStaticAnalyzeModule {

  /**
   * Entries are only ever added, and a class whose lookup failed gets no entry.
   */
  private final Map<JavaClassOrInterface, JavaClass> classMap = new HashMap<JavaClassOrInterface, JavaClass>();
  /**
   * Filled by getBcelMethod on a successful name-and-signature match and by getMethods for every
   * method it converts.
   */
  private final Map<JavaMethod, Method> methodMap = new HashMap<JavaMethod, Method>();
  /**
   * Filled only by getBcelField; getFields does not add to it.
   */
  private final Map<JavaField, org.apache.bcel.classfile.Field> fieldMap = new HashMap<JavaField, org.apache.bcel.classfile.Field>();

  /**
   * Returns the cached BCEL class or looks it up by the model's full name; null means BCEL could
   * not load it.
   */
  private JavaClass getBcelClass(JavaClassOrInterface cl) {
    if (classMap.containsKey(cl)) {
      return classMap.get(cl);
    }
    // Repository is BCEL's static entry point, so which classes can be loaded depends on its
    // configured class path, not on this instance.
    try {
      // A failed lookup is not cached, so each later call for the same model tries the lookup
      // again.
      JavaClass bcelClass = Repository.lookupClass(cl.getFullName());
      classMap.put(cl, bcelClass);
      return bcelClass;
    } catch (Exception e) {
      // the class is not reachable from the BCEL repository
      return null;
    }
  }

  /**
   * Checks the cache first, then scans the owning class's methods.
   */
  private Method getBcelMethod(JavaMethod method) {
    if (methodMap.containsKey(method)) {
      return methodMap.get(method);
    }

    // The owner must be a class-or-interface model; any other owner type fails this cast.
    JavaClassOrInterface coi = (JavaClassOrInterface) method.getBelongClass();
    JavaClass bcelClass = getBcelClass(coi);
    if (bcelClass != null) {
      // The first method, in class-file order, whose name and signature string equal the model's is
      // taken and cached. When nothing matches, null is returned and nothing is cached.
      for (Method bcelMethod : bcelClass.getMethods()) {
        // getSignature on the BCEL side is the JVM method descriptor, so the model's signature
        // must use the same form, for example "(ILjava/lang/String;)V" for void m(int, String).
        // Overloads are told apart only by this string.
        if (bcelMethod.getName().equals(method.getName()) && bcelMethod.getSignature().equals(method.getSignature())) {
          methodMap.put(method, bcelMethod);
          return bcelMethod;
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Field counterpart of getBcelMethod: checks the cache, then scans the owning class, and returns
   * null when the class or the name is not found.
   */
  private Field getBcelField(JavaField field) {
    if (fieldMap.containsKey(field)) {
      return fieldMap.get(field);
    }

    JavaClassOrInterface coi = (JavaClassOrInterface) field.getBelongClass();
    JavaClass bcelClass = getBcelClass(coi);
    if (bcelClass != null) {
      for (Field bcelField : bcelClass.getFields()) {
        // Fields are matched by name only; the declared type is not compared.
        if (field.getName().equals(bcelField.getName())) {
          fieldMap.put(field, bcelField);
          return bcelField;
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getSuperClassName(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public String getSuperClassName(JavaClassOrInterface cl) {
    JavaClass bcelClass = getBcelClass(cl);
    if (bcelClass == null) {
      return null;
    }
    return bcelClass.getSuperclassName();
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getSuperClass(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public JavaClassOrInterface getSuperClass(JavaClassOrInterface cl) {
    // The root class gives null here without consulting BCEL, which ends the recursive supertype
    // building at the top of the hierarchy.
    if (cl.getFullName().equals("java.lang.Object")) {
      return null;
    }

    String superClassName = getSuperClassName(cl);
    if (superClassName != null) {
      // The model is made through the accessor, so it is shared. With a builder set, it is built
      // at once, which calls back into this module for the superclass.
      return JavaStaticDataAccessor.getInstance().makeClass(superClassName);
    } else {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#isAnalyableClassOrInterface(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public boolean isAnalyableClassOrInterface(JavaClassOrInterface cl) {
    // Analyzable means only that BCEL could load the class; the loaded class stays cached for
    // later queries.
    if (getBcelClass(cl) != null) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getImplementInterfaceNames(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public String[] getImplementInterfaceNames(JavaClassOrInterface cl) {
    JavaClass bcelClass = getBcelClass(cl);
    if (bcelClass == null) {
      return null;
    }
    return bcelClass.getInterfaceNames();
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getImplementInterfaces(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public JavaClassOrInterface[] getImplementInterfaces(JavaClassOrInterface cl) {
    // null passes through when the class cannot be read; a class with no interfaces gives an empty
    // array instead.
    String[] interfaceNames = getImplementInterfaceNames(cl);
    if (interfaceNames == null) {
      return null;
    }
    JavaClassOrInterface[] interfaces = new JavaClassOrInterface[interfaceNames.length];
    for (int i = 0; i < interfaceNames.length; i++) {
      // Each name becomes an interface model in class-file order. A name such as
      // "java.lang.Runnable" is split at its last dot into package and simple name.
      interfaces[i] = JavaStaticDataAccessor.getInstance().makeInterface(interfaceNames[i]);
    }
    return interfaces;
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getMethods(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public JavaMethod[] getMethods(JavaClassOrInterface cl) {
    JavaClass bcelClass = getBcelClass(cl);
    if (bcelClass == null) {
      return null;
    }

    // There is one model per entry in the class file's method table, including "<init>" and
    // "<clinit>" entries when present.
    Method[] bcelMethods = bcelClass.getMethods();
    JavaMethod[] javaMethods = new JavaMethod[bcelMethods.length];

    // Types are converted from descriptor form: an int return has signature "I" and a String
    // parameter has "Ljava/lang/String;", and each is passed to JavaTypeManager.
    for (int i = 0; i < javaMethods.length; i++) {
      Method bcelMethod = bcelMethods[i];

      // construct return type of Method.
      JavaType returnType = JavaTypeManager.getTypeFromJavaNativeFormat(bcelMethod.getReturnType().getSignature());

      // construct arguments type of Method.
      Type[] bcelArguments = bcelMethod.getArgumentTypes();
      JavaType[] parameters = new JavaType[bcelArguments.length];
      for (int j = 0; j < parameters.length; j++) {
        parameters[j] = JavaTypeManager.getTypeFromJavaNativeFormat(bcelArguments[j].getSignature());
      }

      // construct JavaMethod
      JavaMethod javaMethod = JavaStaticDataAccessor.getInstance().makeMethod(cl,
              bcelMethod.getName(),
              returnType,
              parameters,
              bcelMethod.isStatic(),
              makeAccessModifier(bcelMethod));

      javaMethods[i] = javaMethod;
      // Registering each method here lets later getBcelMethod calls for these models skip the
      // name-and-signature scan.
      methodMap.put(javaMethods[i], bcelMethod);

    }
    return javaMethods;
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getFields(bralazo.staticdata.java.data.JavaClassOrInterface)
   */
  public JavaField[] getFields(JavaClassOrInterface cl) {
    JavaClass bcelClass = getBcelClass(cl);
    if (bcelClass == null) {
      return null;
    }

    Field[] bcelFields = bcelClass.getFields();
    JavaField[] fields = new JavaField[bcelFields.length];

    for (int i = 0; i < bcelFields.length; i++) {
      Field field = bcelFields[i];

      String fieldName = field.getName();
      boolean isStatic = field.isStatic();
      JavaType type = JavaTypeManager.getTypeFromJavaNativeFormat(field.getType().getSignature());
      // An existing field model for this class and name is reused; only when none exists is a new
      // one made with the type, modifier and static flag read from the class file.
      fields[i] = JavaField.getField(cl, fieldName);
      if (fields[i] == null) {
        fields[i] = JavaField.makeField(cl, fieldName, type, makeAccessModifier(field), isStatic);
      }
    }
    return fields;
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getAccessModifier(bralazo.staticdata.java.data.JavaMethod)
   */
  public JavaAccessModifier getAccessModifier(JavaMethod method) {
    // A method that cannot be resolved gives null, which makeAccessModifier maps to UNDECIDED.
    Method bcelMethod = getBcelMethod(method);
    return makeAccessModifier(bcelMethod);
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#getAccessModifier(bralazo.staticdata.java.data.JavaField)
   */
  public JavaAccessModifier getAccessModifier(JavaField field) {
    Field bcelField = getBcelField(field);
    return makeAccessModifier(bcelField);
  }

  /**
   * Accepts a Method or a Field through their shared BCEL AccessFlags base. It tests public, then
   * protected, then private; with none of these set the member is package-private, so flags
   * holding only static give PACKAGE.
   */
  private JavaAccessModifier makeAccessModifier(AccessFlags flag) {
    if (flag != null) {
      if (flag.isPublic()) {
        return JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.PUBLIC);
      } else if (flag.isProtected()) {
        return JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.PROTECTED);
      } else if (flag.isPrivate()) {
        return JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.PRIVATE);
      } else {
        return JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.PACKAGE);
      }
    } else {
      // A null input comes from a member that could not be resolved.
      return JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED);
    }
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#isAbstruct(bralazo.staticdata.java.data.JavaMethod)
   */
  public boolean isAbstruct(JavaMethod method) {
    // A method that cannot be resolved reports false instead of failing.
    Method bcelMethod = getBcelMethod(method);
    if (bcelMethod != null) {
      return bcelMethod.isAbstract();
    } else {
      return false;
    }
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#isStatic(bralazo.staticdata.java.data.JavaMethod)
   */
  public boolean isStatic(JavaMethod method) {
    Method bcelMethod = getBcelMethod(method);
    if (bcelMethod != null) {
      return bcelMethod.isStatic();
    } else {
      return false;
    }
  }

  /*
   * (non-Javadoc)
   * @see bralazo.staticdata.java.JavaStaticAnalyzeModule#isStatic(bralazo.staticdata.java.data.JavaField)
   */
  public boolean isStatic(JavaField field) {
    // Also false when the field name is not found in its class or the class cannot be read.
    Field bcelField = getBcelField(field);
    if (bcelField != null) {
      return bcelField.isStatic();
    } else {
      return false;
    }
  }

}
