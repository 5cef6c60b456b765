/*
 * Compiles three sample types once per class into a temporary folder: an interface, an abstract
 * class that implements it, and a subclass that also implements Runnable. It then points BCEL's
 * global repository at a class path extended with that folder. Tests that need static data install
 * a JavaStaticDataBuilder over a BcelModule before making methods the way log parsers do. The
 * @After hook clears the builder again. The tests check supertype links, access modifiers,
 * abstractness, overrides and fields as read from bytecode, an unknown class left undecided, and
 * an entry that turns into an interface.
 */
package bralazo.staticdata.java;

import static org.junit.Assert.*;

import bralazo.LanguageType;
import bralazo.staticdata.ClassData;
import bralazo.staticdata.Field;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.StaticDataAccessor;
import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaAccessModifier.ACCESS_MODIFIER;
import bralazo.staticdata.java.data.JavaClassOrInterface;
import bralazo.staticdata.java.data.JavaType;
import bralazo.staticdata.java.data.JavaTypeManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.bcel.Repository;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaStaticDataBuilderTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final StaticDataAccessor accessor = StaticDataAccessor.getLanguageAccessor(LanguageType.JAVA);

  @BeforeClass
  public static void compileSamples() throws Exception {
    // The samples cover every access kind asserted later: Square overrides the abstract area and
    // the protected grow, shrink is private, size is protected, label has no modifier and stamp is
    // private.
    File dir = SampleCompiler.compile(tmp.getRoot(),
        "bzsd.Shape", "package bzsd; public interface Shape { double area(); }",
        "bzsd.Base", "package bzsd; public abstract class Base implements Shape {"
            + " protected int size; static String label;"
            + " private void shrink(int n) { size -= n; }"
            + " protected void grow(int n) { size += n; }"
            + " public abstract double area(); }",
        "bzsd.Square", "package bzsd; public class Square extends Base implements Runnable {"
            + " private long stamp;"
            + " public double area() { return size * size; }"
            + " protected void grow(int n) { size += 2 * n; }"
            + " public void run() {} }");
    // Appending the folder to the current class path keeps platform types such as
    // java.lang.Runnable and java.lang.Object loadable next to the samples.
    Repository.setRepository(SyntheticRepository.getInstance(
        new ClassPath(ClassPath.getClassPath() + File.pathSeparator + dir.getPath())));
  }

  @After
  public void dropBuilder() {
    // The builder is held by the singleton accessor, so without this reset it would carry into the
    // next test, including the one that expects no builder.
    JavaStaticDataAccessor.getInstance().setBuilder(null);
  }

  /** Makes a method the way the log parsers do: undecided access, types from source-form names. */
  public static MethodData logMethod(String className, String name, boolean isStatic, String returnType, String... args) {
    // Each source-form name, such as "int", becomes a JavaType through the shared type manager, in
    // argument order.
    JavaType[] argTypes = new JavaType[args.length];
    for (int i = 0; i < args.length; i++) {
      argTypes[i] = JavaTypeManager.getType(args[i]);
    }
    // UNDECIDED access is what leaves room for a builder to fill in the real modifier; a method
    // made with a decided access keeps it, as methodMadeWithoutABuilderKeepsItsAccess shows.
    return accessor.makeMethodData(accessor.makeClassData(className), name, JavaTypeManager.getType(returnType),
        argTypes, isStatic, JavaAccessModifier.getInstance(ACCESS_MODIFIER.UNDECIDED));
  }

  /**
   * Accepts only a Field or a MethodData; anything else fails the cast on the last line.
   */
  private static ACCESS_MODIFIER access(Object member) {
    if (member instanceof Field) {
      return ((JavaAccessModifier) ((Field) member).getAccessModifier()).getModifier();
    }
    return ((JavaAccessModifier) ((MethodData) member).getAccessModifier()).getModifier();
  }

  private static MethodData method(ClassData cl, String name, String... args) {
    JavaType[] argTypes = new JavaType[args.length];
    for (int i = 0; i < args.length; i++) {
      argTypes[i] = JavaTypeManager.getType(args[i]);
    }
    // The lookup matches name and argument types together, so an overload must be named with its
    // exact types.
    return cl.getMethod(name, argTypes);
  }

  @Test
  public void buildsHierarchyAccessAndOverridesOfLoggedClasses() {
    // The builder has to be in place before the first logMethod call, because static data is
    // filled in when the class and method are made.
    JavaStaticDataAccessor.getInstance().setBuilder(new JavaStaticDataBuilder(new BcelModule()));
    MethodData area = logMethod("bzsd.Square", "area", false, "double");
    MethodData grow = logMethod("bzsd.Square", "grow", false, "void", "int");
    MethodData run = logMethod("bzsd.Square", "run", false, "void");

    JavaClassOrInterface square = (JavaClassOrInterface) area.getBelongClass();
    // Base, Shape and Runnable are never logged; the test expects them to exist because building
    // Square reached them through its supertypes.
    JavaClassOrInterface base = (JavaClassOrInterface) accessor.getClassData("bzsd.Base");
    JavaClassOrInterface shape = (JavaClassOrInterface) accessor.getClassData("bzsd.Shape");
    JavaClassOrInterface runnable = (JavaClassOrInterface) accessor.getClassData("java.lang.Runnable");
    // Sets compare membership only, so the order in which supertypes were linked does not matter.
    assertEquals(new HashSet<Object>(Arrays.asList(base)), new HashSet<Object>(square.getSuperClasses()));
    assertEquals(new HashSet<Object>(Arrays.asList(runnable)), new HashSet<Object>(square.getImplementInterfaces()));
    assertEquals(new HashSet<Object>(Arrays.asList(shape)), new HashSet<Object>(base.getImplementInterfaces()));
    // Base names no superclass in source, so its one superclass is java.lang.Object.
    assertEquals("java.lang.Object", base.getSuperClasses().iterator().next().getFullName());
    assertTrue(shape.isInterface() && runnable.isInterface());

    MethodData baseArea = method(base, "area");
    MethodData baseGrow = method(base, "grow", "int");
    // These modifiers come from bytecode and replace the UNDECIDED that logMethod passed in.
    assertEquals(ACCESS_MODIFIER.PUBLIC, access(area));
    assertEquals(ACCESS_MODIFIER.PROTECTED, access(grow));
    assertEquals(ACCESS_MODIFIER.PUBLIC, access(run));
    assertEquals(ACCESS_MODIFIER.PROTECTED, access(baseGrow));
    // shrink is never logged; its private access is known only because all of Base's methods were
    // read.
    assertEquals(ACCESS_MODIFIER.PRIVATE, access(method(base, "shrink", "int")));
    assertTrue(baseArea.isAbstractMethod());
    assertFalse(area.isAbstractMethod());

    // Overrides are kept one step at a time: Square.area points only to Base.area, and Base.area
    // points on to Shape.area, as the fourth check shows.
    assertEquals(new HashSet<Object>(Arrays.asList(baseArea)), new HashSet<Object>(area.getOverWrideMethods()));
    assertEquals(new HashSet<Object>(Arrays.asList(baseGrow)), new HashSet<Object>(grow.getOverWrideMethods()));
    assertEquals(new HashSet<Object>(Arrays.asList(method(runnable, "run"))), new HashSet<Object>(run.getOverWrideMethods()));
    assertEquals(new HashSet<Object>(Arrays.asList(method(shape, "area"))), new HashSet<Object>(baseArea.getOverWrideMethods()));

    assertEquals(ACCESS_MODIFIER.PROTECTED, access(base.getField("size")));
    // label has no modifier in source, so it reads as PACKAGE, and being static it is a class
    // field.
    assertEquals(ACCESS_MODIFIER.PACKAGE, access(base.getField("label")));
    assertTrue(base.getField("label").isClassField());
    assertEquals(ACCESS_MODIFIER.PRIVATE, access(square.getField("stamp")));
  }

  @Test
  public void classNoClassPathHoldsIsLeftUndecided() {
    JavaStaticDataAccessor.getInstance().setBuilder(new JavaStaticDataBuilder(new BcelModule()));
    // it is still made, only without static data
    MethodData gone = logMethod("bzsd.Gone", "vanish", false, "void");
    // bzsd.Gone was never compiled, so the builder finds nothing on the class path and no
    // superclass is linked.
    assertNotNull(gone);
    assertEquals(ACCESS_MODIFIER.UNDECIDED, access(gone));
    assertEquals("undecided", gone.getAccessModifier().getModifierName());
    assertTrue(((JavaClassOrInterface) gone.getBelongClass()).getSuperClasses().isEmpty());
  }

  @Test
  public void methodMadeWithoutABuilderKeepsItsAccess() {
    // No builder is installed here, so the PRIVATE passed in is kept as is.
    MethodData kept = accessor.makeMethodData(accessor.makeClassData("bzsd.Kept"), "keep", JavaTypeManager.getType("void"),
        new JavaType[0], true, JavaAccessModifier.getInstance(ACCESS_MODIFIER.PRIVATE));
    assertEquals(ACCESS_MODIFIER.PRIVATE, access(kept));
  }

  @Test
  public void entryTurnedIntoAnInterfaceIsLinkedToItsSuperInterfacesOnly() {
    JavaStaticDataAccessor java = JavaStaticDataAccessor.getInstance();
    JavaClassOrInterface entry = java.makeClassOrInterface("bzsd.Later");
    JavaClassOrInterface undecidedSuper = java.makeClassOrInterface("bzsd.LaterSuper");
    JavaClassOrInterface known = java.makeInterface("bzsd.Known");
    // While Later's kind is undecided, both entries are attached as superclasses.
    entry.addSuperClass(undecidedSuper);
    entry.addSuperClass(known);

    // Asking for an interface under an existing name returns the same entry; its superclass links
    // then become super-interface links, and the undecided super is turned into an interface with
    // it.
    assertSame(entry, java.makeInterface("bzsd.Later"));
    assertTrue(entry.isInterface() && undecidedSuper.isInterface());
    assertEquals(new HashSet<Object>(Arrays.asList(undecidedSuper, known)), new HashSet<Object>(entry.getSuperInterfaces()));
    assertTrue(entry.getSuperClasses().isEmpty() && entry.getImplementInterfaces().isEmpty());

    // java.lang.Object stays a class when an interface is added below it
    JavaClassOrInterface object = java.makeClass("java.lang.Object");
    // Object must not change kind when an interface is attached below it, and makeClass must still
    // return the same instance.
    object.addSubClass(known);
    assertTrue(object.isClass());
    assertSame(object, java.makeClass("java.lang.Object"));
  }
}
