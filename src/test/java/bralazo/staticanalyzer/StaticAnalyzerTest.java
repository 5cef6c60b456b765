/*
 * Checks that StaticAnalyzer, given a call tree and a class path, finds the class and method
 * behind each traced call. Two classes are compiled into a temporary folder, and a tree is built
 * by hand with calls into them and one call into a class that does not exist. analyze runs twice
 * with stderr captured, and then the singleton's private classMap and methodMap are read by
 * reflection and checked against each recorded call.
 */
package bralazo.staticanalyzer;

import static bralazo.staticdata.java.JavaStaticDataBuilderTest.logMethod;
import static org.junit.Assert.*;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.staticdata.java.SampleCompiler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds every node that call makes, in call order, for the final check against the analyzer's
	 * maps.
	 */
	private final List<CallNode> calls = new ArrayList<CallNode>();

	/** Enters a call the way LogLoader does with the MethodData a log parser makes. */
	private void call(CallTree tree, String className, String name, boolean isStatic, String returnType, String... args) {
		// Static calls get object id 0 and instance calls get 7; methodCall returns the new node,
		// which is kept in calls.
		calls.add(tree.methodCall(logMethod(className, name, isStatic, returnType, args), isStatic ? 0 : 7));
	}

	/** Runs analyze and returns what it reported on stderr. */
	private String analyze(CallTree tree, String[] classpath) {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// stderr is swapped for a buffer and restored in finally, so a failing analyze cannot
		// leave System.err redirected.
		System.setErr(new PrintStream(buffer, true));
		try {
			StaticAnalyzer.getInstance().analyze(tree, classpath);
		} finally {
			System.setErr(err);
		}
		return buffer.toString().trim();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void analyzeFindsEveryTracedClassAndMethod() throws Exception {
		SampleCompiler.compile(tmp.getRoot(),
				"bzsa.App", "package bzsa; public class App { public static void main(String[] a) { new Worker().work(3, a[0]); } }",
				"bzsa.Worker", "package bzsa; public class Worker extends App implements Runnable {"
						+ " public void work(int k, String s) { run(); sum(null); }"
						+ " public void run() {} private long[] sum(long[][] v) { return null; } }");
		CallTree tree = CallTreeManager.getInstance().makeCallTree(CallTreeManager.getInstance().makeCallTreeGroup(), 1);
		call(tree, "bzsa.App", "main", true, "void", "java.lang.String[]");
		call(tree, "bzsa.Worker", "<init>", false, "void");
		// Each methodExit closes the latest open call, so <init>, run and vanish are leaves, sum
		// holds vanish, and work holds run and sum; the last three exits close sum, work and main.
		tree.methodExit(null);
		call(tree, "bzsa.Worker", "work", false, "void", "int", "java.lang.String");
		call(tree, "bzsa.Worker", "run", false, "void");
		tree.methodExit(null);
		call(tree, "bzsa.Worker", "sum", false, "long[]", "long[][]");
		call(tree, "bzsa.Gone", "vanish", true, "void");
		tree.methodExit(null);
		tree.methodExit(null);
		tree.methodExit(null);
		tree.methodExit(null);

		// Without their class path the sample classes are not found; with it, only the unknown one.
		assertEquals("bzsa.Appis not found.", analyze(tree, null).split("\n")[0]);
		// With the compiled folder on the class path, only the missing class is reported, and the
		// maps checked below are the ones left by this second run.
		assertEquals("bzsa.Goneis not found.", analyze(tree, new String[] { tmp.getRoot().getPath() }));
		java.lang.reflect.Field classField = StaticAnalyzer.class.getDeclaredField("classMap");
		java.lang.reflect.Field methodField = StaticAnalyzer.class.getDeclaredField("methodMap");
		classField.setAccessible(true);
		methodField.setAccessible(true);
		Map<String, ?> classMap = (Map<String, ?>) classField.get(StaticAnalyzer.getInstance());
		Map<String, ?> methodMap = (Map<String, ?>) methodField.get(StaticAnalyzer.getInstance());
		for (CallNode node : calls) {
			if (node.getFullClassName().equals("bzsa.Gone")) {
				assertFalse(classMap.containsKey("bzsa.Gone"));
				continue;
			}
			assertTrue(node.getFullClassName(), classMap.containsKey(node.getFullClassName()));
			// A method key is the full class name, a dot, the method name, and the argument type
			// names joined by commas in parentheses, for example
			// bzsa.Worker.work(int,java.lang.String).
			String key = node.getFullClassName() + "." + node.getMethodName() + "("
					+ String.join(",", node.getArgmentTypeNames()) + ")";
			assertTrue(key, methodMap.containsKey(key));
		}
	}
}
