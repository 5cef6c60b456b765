/*
 * Checks TDLLogParser in two ways: by loading a whole trace from a temporary file, and by parsing
 * single lines. The trace declares two threads and an object, then lists calls and "}" exits for
 * each thread. Loading gives one call tree per thread, and each tree's top nodes are compared as
 * text through TextLogFileTest.text.
 */
package bralazo.logloader;

import static org.junit.Assert.assertEquals;

import bralazo.LanguageType;
import bralazo.calltree.CallTreeGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TDLLogParserTest {
    /**
     * Thread 1 makes a static call whose body runs a constructor, then makes two calls on that
     * same object; thread 2 makes one call on another object, so the group must hold two trees.
     */
    static final String TRACE = "@thread 1 \"main\"\n@thread 2 \"worker\"\n@object 0x1a2b3c00 Lvz/Square;\n"
	    + "1 static Lvz/Main; make()Lvz/Square;\n1 0x1a2b3c00 Lvz/Square; <init>()V\n1 }\n1 }\n"
	    + "1 0x1a2b3c00 Lvz/Square; area()D\n1 }\n1 0x1a2b3c00 Lvz/Square; scale(D)V\n1 }\n"
	    + "2 0x1a2b3d00 Ljava/util/ArrayList; add(Ljava/lang/Object;)Z\n2 }\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CallTreeGroup load(String text) throws IOException {
	File file = folder.newFile();
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	return LogLoader.load(new TextLogFile(file, LanguageType.JAVA, "\n", new TDLLogParser(), false, -1, -1,
		null));
    }

    @Test
    public void instanceCallsKeepTheirObjectAndACutOffCallIsSkipped() throws IOException {
	// Each extra text appends a line that is cut off in the object, class or method part; every
	// variant must load exactly like TRACE, so a truncated last line is dropped rather than read
	// as a call.
	for (String text : new String[] { TRACE, TRACE + "1 0x1a2b3c00 Lvz/Square; ar\n", TRACE + "1 0x1a2b3c00 Lvz/Squ",
		TRACE + "1 static Lvz/Main; make()Lvz/Squ" }) {
	    CallTreeGroup group = load(text);

	    assertEquals(2, group.getCallTreeNum());
	    assertEquals("vz.Square vz.Main(0).make(){\n\tvoid vz.Square(1715004).<init>(){\n\t}\n}\n"
		    + "double vz.Square(1715004).area(){\n}\nvoid vz.Square(1715004).scale(double){\n}\n",
		    TextLogFileTest.text(group.getCallTree(0)));
	    assertEquals("boolean java.util.ArrayList(1715005).add(java.lang.Object){\n}\n",
		    TextLogFileTest.text(group.getCallTree(1)));
	}
    }

    @Test
    public void threadNameLosesItsQuotesAndArgumentTypesAreTranslated() {
	TDLLogParser parser = new TDLLogParser();

	assertEquals("main", ((ThreadStartEntry) parser.parse("@thread 1 \"main\"").poll()).getName());

	// In this form the arguments follow the method name, separated by commas, and the return type
	// comes after a space.
	MethodCallEntry call = (MethodCallEntry) parser.parse("1 static Lp/A; f I,[Ljava/lang/String; V").poll();
	assertEquals("void p.A.f(int,java.lang.String[])", call.getSignature());
    }
}
