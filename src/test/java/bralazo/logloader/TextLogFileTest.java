/*
 * Checks loading of text call logs through TextLogFile, DefaultLogParser and LogLoader, using the
 * two-threads.log resource or small logs written to a temporary folder. Most tests load a
 * CallTreeGroup and compare the rendered top nodes of one tree; the last test feeds single lines
 * to the parser. A log line carries an "@" thread prefix, an optional call count and caller
 * location, and the class with its object id in parentheses; "}" marks an exit and may be followed
 * by an exception name.
 */
package bralazo.logloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import bralazo.LanguageType;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextLogFileTest {
    /**
     * In the expected main tree, static calls show object id 0, and the exception appears after
     * the closing brace of both take and order.
     */
    static final String MAIN_TREE = "void demo.Main(0).main(java.lang.String[]){\n"
	    + "\tvoid demo.Shop(101).<init>(){\n\t}\n"
	    + "\tint demo.Shop(101).order(java.lang.String,int){\n"
	    + "\t\tboolean demo.Stock(102).take(int){\n\t\t}(java.lang.IllegalStateException)\n"
	    + "\t}(java.lang.IllegalStateException)\n"
	    + "\tvoid demo.Log(0).warn(java.lang.String){\n\t}\n}\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static File example() {
	return new File(TextLogFileTest.class.getResource("two-threads.log").getFile());
    }

    /** Loads a text log as MainFrame's File > Load and the viewer's File > Open do. */
    static CallTreeGroup load(File file, int begin, int end, File threadDeclarations) {
	DefaultLogParser parser = new DefaultLogParser(LanguageType.JAVA);
	return LogLoader.load(new TextLogFile(file, LanguageType.JAVA, "\n", parser, false, begin, end,
		threadDeclarations));
    }

    /** The top nodes of a tree as the textual view shows them. */
    static String text(CallTree tree) {
	StringBuilder builder = new StringBuilder();
	for (Node node : tree.getTopNodeList()) {
	    builder.append(node.toString(0)).append('\n');
	}
	// node.toString ends lines with the platform separator, so the separator is mapped to \n to
	// let the expected strings hold on every platform.
	return builder.toString().replace(System.getProperty("line.separator"), "\n");
    }

    private File write(String text) throws IOException {
	File file = folder.newFile();
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	return file;
    }

    @Test
    public void loadsOneTreePerThreadNamedAfterIt() {
	CallTreeGroup group = load(example(), -1, -1, null);

	assertEquals(2, group.getCallTreeNum());
	assertEquals("main", group.getCallTree(0).getName());
	assertEquals(MAIN_TREE, text(group.getCallTree(0)));
	assertEquals("worker", group.getCallTree(1).getName());
	assertEquals("void demo.Worker(103).run(){\n\tint demo.Stock(102).count(){\n\t}\n}\n",
		text(group.getCallTree(1)));
    }

    @Test
    public void savedLogLoadsAgain() throws IOException {
	// As File > Save log writes it: no thread, a dot before the method, all ids of a node, and
	// a class of the default package after a lone dot.
	File saved = write("void demo.Main(0).main(java.lang.String[]){\n"
		+ "int demo.Shop(101,104).order(java.lang.String,int){\n}\n}\nvoid .Top(0).run(){\n}\n");

	CallTreeGroup group = load(saved, -1, -1, null);

	// With no thread prefix every call goes into one tree; of the ids 101,104 only the first is
	// kept, and the lone dot before Top is dropped.
	assertEquals(1, group.getCallTreeNum());
	assertEquals("void demo.Main(0).main(java.lang.String[]){\n"
		+ "\tint demo.Shop(101).order(java.lang.String,int){\n\t}\n}\nvoid Top(0).run(){\n}\n",
		text(group.getCallTree(0)));
    }

    @Test
    public void emptyOrUnreadableFileLoadsNothing() throws IOException {
	// None of these throws: an empty file, a path that does not exist and text with no log lines
	// all give a group with no trees.
	assertEquals(0, load(write(""), -1, -1, null).getCallTreeNum());
	assertEquals(0, load(new File(folder.getRoot(), "missing.log"), -1, -1, null).getCallTreeNum());
	assertEquals(0, load(write("no log\nat all {\n}\n"), -1, -1, null).getCallTreeNum());
    }

    @Test
    public void logStartingInsideACallLoads() throws IOException {
	// Both calls return into a call made before the log began.
	File log = write("@1 void p.A(5)b(){\n@1 }\n@1 }\n@1 void p.A(5)c(){\n@1 }\n@1 }(java.io.IOException)\n");

	CallTreeGroup group = load(log, -1, -1, null);

	// The two unmatched exits are ignored, so b and c both become top nodes instead of being
	// nested.
	assertEquals("void p.A(5).b(){\n}\nvoid p.A(5).c(){\n}\n", text(group.getCallTree(0)));
    }

    @Test
    public void skippedStaticInitializerLeftByAnExceptionLeavesTheLaterCalls() throws IOException {
	File log = write("@9 void p.A(0)main(){\n@9 void p.B(0)<clinit>(){\n@9 void p.B(0)f(){\n@9 }(java.lang.Error)\n"
		+ "@9 }(java.lang.ExceptionInInitializerError)\n@9 void p.A(0)g(){\n@9 }\n@9 }\n");
	// LOAD_CLINIT is static, so it is reset in finally to keep later tests loading static
	// initializers.
	LogLoader.LOAD_CLINIT = false;
	try {
	    // With the flag off, <clinit> and the f it called are dropped, and the exit by
	    // ExceptionInInitializerError closes that skipped call, so g still lands under main.
	    assertEquals("void p.A(0).main(){\n\tvoid p.A(0).g(){\n\t}\n}\n", text(load(log, -1, -1, null).getCallTree(0)));
	} finally {
	    LogLoader.LOAD_CLINIT = true;
	}
    }

    @Test
    public void partOfALogTakesThreadNamesFromADeclarationFile() throws IOException {
	String log = new String(Files.readAllBytes(example().toPath()), StandardCharsets.UTF_8);
	// The part starts at the first call, past the thread lines.
	int begin = log.indexOf("\n@1 1 ") + 1;
	// The declaration file holds the thread lines, a blank line and a call line; the thread names
	// are expected to come from it.
	File declarations = write("@thread 1 \"main\"\n\n@1 1 void demo.Main(0)main(){\n@thread 2 \"worker\"\n");

	CallTreeGroup group = load(example(), begin, log.length(), declarations);
	assertEquals("main", group.getCallTree(0).getName());
	assertEquals(MAIN_TREE, text(group.getCallTree(0)));
	assertEquals("worker", group.getCallTree(1).getName());

	// A missing declaration file still loads both threads, but their names are empty.
	group = load(example(), begin, log.length(), new File(folder.getRoot(), "missing.txt"));
	assertEquals(2, group.getCallTreeNum());
	assertEquals("", group.getCallTree(0).getName());
    }

    @Test
    public void preLoadCountsTheCalls() {
	DefaultLogParser parser = new DefaultLogParser(LanguageType.JAVA);
	TextLogFile log = new TextLogFile(example(), LanguageType.JAVA, "\n", parser, true, -1, -1, null);
	// Pre-loading counts the file's seven calls before any tree is built, and loading afterwards
	// still gives the same tree; without pre-loading the count stays -1.
	assertEquals(7, log.getMethodCallCount());
	assertEquals(MAIN_TREE, text(LogLoader.load(log).getCallTree(0)));

	log = new TextLogFile(example(), LanguageType.JAVA, "\n", parser, false, -1, -1, null);
	assertEquals(-1, log.getMethodCallCount());
    }

    @Test
    public void blankLineDoesNotEndTheLog() throws IOException {
	File log = write("@1 void p.A(0)f(){\n\n@1 }\n@1 void p.A(0)g(){\n@1 }\n");
	assertEquals("void p.A(0).f(){\n}\nvoid p.A(0).g(){\n}\n", text(load(log, -1, -1, null).getCallTree(0)));
	DefaultLogParser parser = new DefaultLogParser(LanguageType.JAVA);
	assertEquals(2, new TextLogFile(log, LanguageType.JAVA, "\n", parser, true, -1, -1, null).getMethodCallCount());
    }

    @Test
    public void parserReadsEveryFieldAndReturnsExitsToTheirThreadsCall() {
	DefaultLogParser parser = new DefaultLogParser(LanguageType.JAVA);
	// This line sets every field: thread 1, call count 57, caller location 12 and object id 23.
	// The trailing \r does not appear in toString.
	MethodCallEntry outer = (MethodCallEntry) parser.parse("@1 57 From:12 void p.Foo(23)bar(int,java.lang.String){\r").poll();
	assertEquals(1, outer.getThreadIndex());
	assertEquals(57, outer.getMethodCallCount());
	assertEquals(12, outer.getCallerLocation());
	assertEquals(23, outer.getObjectId());
	assertEquals("void p.Foo.bar(int,java.lang.String)", outer.getSignature());
	assertEquals("@1 57 From:12 void p.Foo(23)bar(int,java.lang.String){", outer.toString());

	MethodCallEntry inner = (MethodCallEntry) parser.parse("@1 int p.Foo(0)baz(){").poll();
	assertEquals(-1, inner.getMethodCallCount());
	parser.parse("@2 void p.Bar(7)run(){").poll();
	parser.parse("@1 int p.Foo(0)qux(){").poll();
	// The call on thread 2 in between does not count for thread 1, so the exit of qux reports
	// inner as its caller, and the next exit reports outer.
	assertSame(inner, ((MethodExitEntry) parser.parse("@1 }").poll()).getCaller());
	MethodExitEntry exit = (MethodExitEntry) parser.parse("@1 }(p.Oops)").poll();
	assertEquals("p.Oops", ((MethodExitByThrowExceptionEntry) exit).getExceptionName());
	assertSame(outer, exit.getCaller());
	// The exit of thread 2's only call has no caller; a further exit with no open call gives an
	// UnknownEntry.
	assertNull(((MethodExitEntry) parser.parse("@2 }").poll()).getCaller());
	assertSame(UnknownEntry.getInstance(), parser.parse("@2 }").poll());

	ThreadStartEntry thread = (ThreadStartEntry) parser.parse("@thread 3 \"pool-1 thread\"").poll();
	assertEquals("pool-1 thread", thread.getName());
	assertEquals(3, thread.getIndex());
	// A line with no thread prefix and a non-numeric id, and a thread line whose name is not
	// quoted, both give an UnknownEntry.
	assertSame(UnknownEntry.getInstance(), parser.parse("void p.Foo(x)bar(){").poll());
	assertSame(UnknownEntry.getInstance(), parser.parse("@thread 4 main").poll());
    }
}
