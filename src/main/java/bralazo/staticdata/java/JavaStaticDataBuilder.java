/*
 * Builds the static model of classes, methods and fields by asking a JavaStaticAnalyzeModule about
 * each one and writing the answers into the model objects. Building a class first builds and links
 * its superclass and interfaces, then builds each of its methods and fields. Building a method or
 * field first builds its owning class if that is not yet recorded. Sets record what has been
 * started, so this mutual recursion ends and repeated requests return early. Filters can exclude
 * classes and methods.
 */
package bralazo.staticdata.java;

import bralazo.staticdata.ClassData;
import bralazo.staticdata.Field;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.StaticDataBuildFilter;
import bralazo.staticdata.StaticDataBuilder;
import bralazo.staticdata.java.data.JavaClassOrInterface;
import bralazo.staticdata.java.data.JavaField;
import bralazo.staticdata.java.data.JavaMethod;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * using platform analyze module class data
 * construct Java static data.
 */
public class JavaStaticDataBuilder implements StaticDataBuilder {

  private final JavaStaticAnalyzeModule module;
  private final List<StaticDataBuildFilter> filters = new LinkedList<StaticDataBuildFilter>();
  /**
   * A class is added before its supertypes and members are built, so recursion that comes back to
   * it through a supertype or a member stops here.
   */
  private final Set<JavaClassOrInterface> buildedClasses = new HashSet<JavaClassOrInterface>();
  private final Set<JavaMethod> buildedMethods = new HashSet<JavaMethod>();
  private final Set<JavaField> buildedFields = new HashSet<JavaField>();

  public JavaStaticDataBuilder(JavaStaticAnalyzeModule module) {
    this.module = module;
  }

  /**
   * Returns false only when the module cannot read the class. Null, non-Java, filtered or already
   * recorded classes all return true without any work.
   */
  public boolean buildClassData(ClassData cl) {
    if (cl != null && !buildedClasses.contains(cl) && !isFilterOutClass(cl)
            && cl instanceof JavaClassOrInterface) {
      JavaClassOrInterface jcoi = (JavaClassOrInterface) cl;
      if (!module.isAnalyableClassOrInterface(jcoi)) {
        return false;
      }
      buildedClasses.add(jcoi);
      // super class
      JavaClassOrInterface superClass = module.getSuperClass(jcoi);
      // null for java.lang.Object or an unreadable class, which ends the upward recursion.
      if (superClass != null) {
        buildClassData(superClass);
        // The supertype is built before it is linked.
        cl.addSuperClass(superClass);
      }
      // implement interface
      JavaClassOrInterface[] interfaces = module.getImplementInterfaces(jcoi);
      if (interfaces != null && interfaces.length > 0) {
        for (JavaClassOrInterface javaInterface : interfaces) {
          buildClassData(javaInterface);
          cl.addSuperClass(javaInterface);
        }
      }
      // methods
      JavaMethod[] methods = module.getMethods(jcoi);
      if (methods != null && methods.length > 0) {
        for (JavaMethod javaMethod : methods) {
          buildMethodData(javaMethod);
        }
      }
      // fields
      JavaField[] fields = module.getFields(jcoi);
      if (fields != null && fields.length > 0) {
        for (JavaField field : fields) {
          buildFieldData(field);
        }

      }
    }
    return true;
  }

  /**
   * Filters are checked before the built set, so a method that a filter now rejects gives false
   * even if it was built earlier.
   */
  public boolean buildMethodData(MethodData method) {
    if (!(method instanceof JavaMethod) || isFilterOutMethod(method)) {
      return false;
    }
    if (buildedMethods.contains(method)) {
      return true;
    }
    JavaMethod javaMethod = (JavaMethod) method;
    JavaClassOrInterface coi = (JavaClassOrInterface) javaMethod.getBelongClass();
    // Marked before the owner is built, because building the owner builds all its methods again
    // and would otherwise come back to this one.
    buildedMethods.add(javaMethod);
    // ensure construct belonged class data.
    if (!buildedClasses.contains(coi)) {
      buildClassData(coi);
    }
    // Runs only after the owning class, and through it its supertypes, has been built.
    javaMethod.resolveOverWride();
    // set access modifier and abstract flag
    if (module != null) {
      javaMethod.setAccessModifier(module.getAccessModifier(javaMethod));
      javaMethod.setAbstractMethod(module.isAbstruct(javaMethod));
    } else {
      return false;
    }
    return true;
  }

  public boolean buildFieldData(Field field) {
    // Fields are not checked against the filters.
    if (!(field instanceof JavaField)) {
      return false;
    }
    if (buildedFields.contains(field)) {
      return true;
    }
    JavaField javaField = (JavaField) field;
    JavaClassOrInterface coi = (JavaClassOrInterface) field.getBelongClass();
    // ensure construct belonged class data.
    if (!buildedClasses.contains(coi)) {
      buildClassData(coi);
    }
    // set access modifier and static flag
    if (module != null) {
      javaField.setAccessModifier(module.getAccessModifier(javaField));
      javaField.setStatic(module.isStatic(javaField));
    } else {
      return false;
    }
    return true;
  }

  public void addBuildFilter(StaticDataBuildFilter filter) {
    filters.add(filter);
  }

  public void removeBuildFilter(StaticDataBuildFilter filter) {
    filters.remove(filter);
  }

  /**
   * One filter returning true is enough to exclude a class; with no filters nothing is excluded.
   */
  private boolean isFilterOutClass(ClassData cl) {
    for (StaticDataBuildFilter filter : filters) {
      if (filter.filterOutClass(cl)) {
        return true;
      }
    }
    return false;
  }

  private boolean isFilterOutMethod(MethodData method) {
    for (StaticDataBuildFilter filter : filters) {
      if (filter.filterOutMethod(method)) {
        return true;
      }
    }
    return false;
  }


}
