/*
 * Writes the two-thread trace as a little-endian binary log of fixed-size units plus a text index,
 * loads it through DefaultBinaryLogParser and BinaryLogFile, and compares the call trees with
 * those of the text-form log read by TextLogFileTest. write is static and public, so other tests
 * can create the same files. The @Before step writes fresh files into a temporary folder for each
 * test.
 */
package bralazo.logloader;

import static org.junit.Assert.assertEquals;

import bralazo.LanguageType;
import bralazo.calltree.CallTreeGroup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryLogFileTest {
    /** The trace of two-threads.log in binary form: kind, thread, ref, objectId, callCount, callerLocation. */
    private static final int[][] UNITS = { { 1, 0, 0, 0, 0, 0 }, { 5, 1, 0, 0, 0, 0 }, { 5, 2, 1, 0, 0, 0 },
	    { 2, 1, 0, 0, 1, -1 }, { 2, 1, 1, 101, 2, 4 }, { 3, 1, 0, 0, 0, 0 }, { 2, 1, 2, 101, 3, 12 },
	    { 2, 2, 3, 103, 4, -1 }, { 2, 1, 4, 102, 5, 3 }, { 2, 2, 5, 102, 6, 8 }, { 4, 1, 2, 0, 0, 0 },
	    { 3, 2, 0, 0, 0, 0 }, { 4, 1, 2, 0, 0, 0 }, { 2, 1, 6, 0, 7, 20 }, { 3, 1, 0, 0, 0, 0 },
	    { 3, 2, 0, 0, 0, 0 }, { 3, 1, 0, 0, 0, 0 } };

    private static final String INDEX = "m 0 void demo.Main main(java.lang.String[])\n"
	    + "m 1 void demo.Shop <init>()\nm 2 int demo.Shop order(java.lang.String,int)\n"
	    + "m 3 void demo.Worker run()\nm 4 boolean demo.Stock take(int)\nm 5 int demo.Stock count()\n"
	    + "m 6 void demo.Log warn(java.lang.String)\ns 0 main\ns 1 worker\ns 2 java.lang.IllegalStateException\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File log;

    private File index;

    @Before
    public void writeLog() throws IOException {
	log = folder.newFile("run.log");
	index = folder.newFile("Index.dat");
	write(log, index);
    }

    /** Writes the trace of two-threads.log as a binary log and its index. */
    public static void write(File log, File index) throws IOException {
	// 17 rows of 24 bytes make a 408-byte buffer, and putInt fills it exactly, so the whole
	// backing array is the log.
	ByteBuffer buffer = ByteBuffer.allocate(UNITS.length * 24).order(ByteOrder.LITTLE_ENDIAN);
	for (int[] unit : UNITS) {
	    for (int field : unit) {
		buffer.putInt(field);
	    }
	}
	Files.write(log.toPath(), buffer.array());
	// The parser reads the index as UTF-8 text, one entry per line.
	Files.write(index.toPath(), INDEX.getBytes(StandardCharsets.UTF_8));
    }

    /** Loads a binary log as MainFrame's File > Load and File > Load compressed log do. */
    private static CallTreeGroup load(File log, File index) {
	DefaultBinaryLogParser parser = new DefaultBinaryLogParser(index, LanguageType.JAVA);
	// The last argument false asks for no preload; the unit size comes from the parser, so it
	// matches the index format.
	return LogLoader.load(new BinaryLogFile(log, LanguageType.JAVA, parser.getPrefferedUnitSize(), parser, false));
    }

    public static String describe(CallTreeGroup group) {
	StringBuilder builder = new StringBuilder();
	// Each tree contributes its name followed by its text form, so equal strings mean the same
	// names, the same order and the same trees.
	for (int i = 0; i < group.getCallTreeNum(); i++) {
	    builder.append(group.getCallTree(i).getName()).append(":\n")
		    .append(TextLogFileTest.text(group.getCallTree(i)));
	}
	return builder.toString();
    }

    @Test
    public void loadsTheSameTreesAsTheTextForm() {
	CallTreeGroup text = TextLogFileTest.load(TextLogFileTest.example(), -1, -1, null);

	assertEquals(describe(text), describe(load(log, index)));
    }

    @Test
    public void truncatedLogOrMissingIndexLoadsNothing() throws IOException {
	byte[] bytes = Files.readAllBytes(log.toPath());
	File truncated = folder.newFile("truncated.log");
	// Dropping 10 bytes leaves 398 bytes, i.e. 16 whole units and 14 bytes of the 17th.
	Files.write(truncated.toPath(), Arrays.copyOf(bytes, bytes.length - 10));

	// A partial last unit, like a missing index file, yields a group with no trees rather than a
	// partial load.
	assertEquals(0, load(truncated, index).getCallTreeNum());
	assertEquals(0, load(log, new File(folder.getRoot(), "missing.dat")).getCallTreeNum());
    }

    @Test
    public void preLoadCountsTheCalls() {
	// The profiler shares one parser among the logs of a run and preloads them.
	DefaultBinaryLogParser parser = new DefaultBinaryLogParser(index, LanguageType.JAVA);
	// With preload set to true, the call count is known before LogLoader.load, and the trees
	// loaded afterwards are still those of the text log.
	BinaryLogFile binary = new BinaryLogFile(log, LanguageType.JAVA, parser.getPrefferedUnitSize(), parser, true);

	assertEquals(7, binary.getMethodCallCount());
	assertEquals(TextLogFileTest.MAIN_TREE, TextLogFileTest.text(LogLoader.load(binary).getCallTree(0)));
    }
}
