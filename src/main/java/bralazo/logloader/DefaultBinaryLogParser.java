package bralazo.logloader;

import bralazo.LanguageType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Parses a binary ("compressed") log one unit at a time. A unit is six little-endian ints: kind,
 * thread, ref, objectId, callCount and callerLocation. ref is a method number of the index for a
 * call, and a string number for an exit by an exception (its class name) and a thread name. The
 * index is a text file of lines "m n returnType pkg.Class method(argTypes)" and "s n text"; it is
 * read once, so one parser serves every log of a run. Without the index no call is known, and the
 * log gives nothing. The entries are the ones DefaultLogParser gives for the same trace as text.
 * It returns the same queue instance every time, so callers must drain it before the next call.
 */
public class DefaultBinaryLogParser implements LogParser {
    private static final int UNIT_SIZE = 24;

    private static final int HEADER = 1;
    private static final int METHOD_CALL = 2;
    private static final int METHOD_EXIT = 3;
    private static final int METHOD_EXIT_BY_EXCEPTION = 4;
    private static final int THREAD_NAME = 5;

    /**
     * Builds the entries and keeps the open calls of each thread.
     */
    private final DefaultLogParser entryMaker;

    private final Queue<LogEntry> entries;

    /**
     * Method number to {returnType, class, method, argTypes}.
     */
    private final Map<Integer, String[]> methods;

    private final Map<Integer, String> strings;

    public DefaultBinaryLogParser(File indexFile, LanguageType language) {
	entryMaker = new DefaultLogParser(language);
	entries = new LinkedList<LogEntry>();
	methods = new HashMap<Integer, String[]>();
	strings = new HashMap<Integer, String>();

	try {
	    BufferedReader in = new BufferedReader(new FileReader(indexFile));
	    try {
		String line;
		while ((line = in.readLine()) != null) {
		    readIndexLine(line);
		}
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    // A missing index leaves the maps empty.
	}
    }

    private void readIndexLine(String line) {
	// "m 0 void pkg.Foo bar(int)" or "s 0 main"; a string runs to the end of the line.
	String[] parts = line.split(" ", 3);
	if (parts.length < 3) {
	    return;
	}
	int number;
	try {
	    number = Integer.parseInt(parts[1]);
	} catch (NumberFormatException e) {
	    return;
	}
	if (parts[0].equals("s")) {
	    strings.put(number, parts[2]);
	} else if (parts[0].equals("m")) {
	    String[] method = parts[2].trim().split(" +");
	    if (method.length != 3) {
		return;
	    }
	    int argBegin = method[2].indexOf('(');
	    if (argBegin <= 0 || !method[2].endsWith(")")) {
		return;
	    }
	    methods.put(number, new String[] { method[0], method[1], method[2].substring(0, argBegin),
		    method[2].substring(argBegin + 1, method[2].length() - 1) });
	}
    }

    public int getPrefferedUnitSize() {
	return UNIT_SIZE;
    }

    public Queue<LogEntry> parse(Object log) {
	if (!(log instanceof byte[]) || ((byte[]) log).length < UNIT_SIZE) {
	    entries.offer(UnknownEntry.getInstance());
	    return entries;
	}
	ByteBuffer unit = ByteBuffer.wrap((byte[]) log).order(ByteOrder.LITTLE_ENDIAN);
	int kind = unit.getInt();
	int threadIndex = unit.getInt();
	int ref = unit.getInt();
	int objectId = unit.getInt();
	int count = unit.getInt();
	int location = unit.getInt();

	switch (kind) {
	case METHOD_CALL: {
	    String[] method = methods.get(ref);
	    if (method == null) {
		entries.offer(UnknownEntry.getInstance());
	    } else {
		// Object id 0 is a static call.
		entries.offer(entryMaker.methodCall(threadIndex, count, entryMaker.makeMethod(method[0], method[1],
			method[2], method[3], objectId == 0), objectId, location));
	    }
	    break;
	}
	case METHOD_EXIT:
	    entries.offer(entryMaker.methodExit(threadIndex, null));
	    break;
	case METHOD_EXIT_BY_EXCEPTION:
	    // An exception class missing from the index still ends the call, as a plain exit.
	    entries.offer(entryMaker.methodExit(threadIndex, strings.get(ref)));
	    break;
	case THREAD_NAME: {
	    String name = strings.get(ref);
	    if (name == null) {
		entries.offer(UnknownEntry.getInstance());
	    } else {
		entries.offer(new ThreadStartEntry(name, threadIndex));
	    }
	    break;
	}
	case HEADER:
	default:
	    entries.offer(UnknownEntry.getInstance());
	}
	return entries;
    }
}
