package bralazo.logloader;

import bralazo.LanguageType;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.StaticDataAccessor;
import bralazo.staticdata.Type;
import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaType;
import bralazo.staticdata.java.data.JavaTypeManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

/**
 * Parses one line of the text log per call. A call is written as MethodCallEntry.toString gives
 * it, "@thread count From:location returnType pkg.Class(objectId)method(argTypes){", where the
 * first three parts are optional; an exit is "@thread }", an exit by an exception
 * "@thread }(pkg.SomeException)", and a thread name "@thread index "name"". A call as File > Save
 * log writes it, "int p.A(3,7).f(String,int){", is read too: the first of its ids is taken.
 * It returns the same queue instance every time, so callers must drain it before the next call.
 */
public class DefaultLogParser implements LogParser {
    private static final String THREAD_DECLARATION = "@thread ";

    private final LanguageType language;

    private final Queue<LogEntry> entries;

    /**
     * The open calls of each thread; an exit takes the top one off and returns to the one below.
     */
    private final Map<Integer, Stack<MethodCallEntry>> callStacks;

    public DefaultLogParser(LanguageType language) {
	this.language = language;
	entries = new LinkedList<LogEntry>();
	callStacks = new HashMap<Integer, Stack<MethodCallEntry>>();
    }

    public Queue<LogEntry> parse(Object log) {
	if (!(log instanceof String)) {
	    entries.offer(UnknownEntry.getInstance());
	    return entries;
	}
	// Every caller splits at '\n' only, so a line written with "\r\n" still ends with '\r'.
	String line = ((String) log).trim();

	if (line.startsWith(THREAD_DECLARATION)) {
	    entries.offer(parseThreadDeclaration(line));
	    return entries;
	}

	String[] tokens = line.split(" +");
	int threadIndex = -1;
	int count = -1;
	long location = -1;
	try {
	    int i = 0;
	    if (tokens[i].startsWith("@")) {
		threadIndex = Integer.parseInt(tokens[i++].substring(1));
	    }
	    if (i == tokens.length - 1 && tokens[i].startsWith("}")) {
		entries.offer(parseExit(threadIndex, tokens[i]));
		return entries;
	    }
	    // The return type and the signature are the last two tokens; count and location come
	    // before them.
	    if (tokens.length - i < 2) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }
	    for (; i < tokens.length - 2; i++) {
		if (tokens[i].startsWith("From:")) {
		    location = Long.parseLong(tokens[i].substring(5));
		} else {
		    count = Integer.parseInt(tokens[i]);
		}
	    }
	    entries.offer(parseCall(threadIndex, count, location, tokens[i], tokens[i + 1]));
	} catch (NumberFormatException e) {
	    entries.offer(UnknownEntry.getInstance());
	}
	return entries;
    }

    /**
     * "@thread 1 "main"" gives the name main for thread 1; the name runs from the first quote to
     * the last one.
     */
    private LogEntry parseThreadDeclaration(String line) {
	int begin = line.indexOf('"');
	int end = line.lastIndexOf('"');
	if (begin < 0 || begin == end) {
	    return UnknownEntry.getInstance();
	}
	try {
	    int index = Integer.parseInt(line.substring(THREAD_DECLARATION.length(), begin).trim());
	    return new ThreadStartEntry(line.substring(begin + 1, end), index);
	} catch (NumberFormatException e) {
	    return UnknownEntry.getInstance();
	}
    }

    /**
     * "}" is a plain exit, "}(pkg.SomeException)" an exit by that exception.
     */
    private LogEntry parseExit(int threadIndex, String token) {
	if (token.equals("}")) {
	    return methodExit(threadIndex, null);
	}
	if (token.startsWith("}(") && token.endsWith(")") && token.length() > 3) {
	    return methodExit(threadIndex, token.substring(2, token.length() - 1));
	}
	return UnknownEntry.getInstance();
    }

    /**
     * Reads "pkg.Class(objectId)method(argTypes){"; a dot may stand before the method and the
     * parentheses may hold several ids, as in a saved log.
     */
    private LogEntry parseCall(int threadIndex, int count, long location, String returnType, String signature) {
	int idBegin = signature.indexOf('(');
	int idEnd = signature.indexOf(')', idBegin + 1);
	int argBegin = signature.indexOf('(', idEnd + 1);
	if (!signature.endsWith("){") || idBegin <= 0 || idEnd < 0 || argBegin < 0) {
	    return UnknownEntry.getInstance();
	}
	int nameBegin = idEnd + 1;
	if (signature.charAt(nameBegin) == '.') {
	    nameBegin++;
	}
	if (nameBegin >= argBegin) {
	    return UnknownEntry.getInstance();
	}
	String ids = signature.substring(idBegin + 1, idEnd);
	int comma = ids.indexOf(',');
	int id = Integer.parseInt(comma < 0 ? ids : ids.substring(0, comma));

	// Object id 0 is a static call.
	MethodData method = makeMethod(returnType, signature.substring(0, idBegin), signature.substring(nameBegin,
		argBegin), signature.substring(argBegin + 1, signature.length() - 2), id == 0);
	return methodCall(threadIndex, count, method, id, location);
    }

    /**
     * argTypes is a comma list of type names as in Java source, empty for no arguments.
     */
    MethodData makeMethod(String returnType, String className, String methodName, String argTypes, boolean isStatic) {
	StaticDataAccessor accessor = StaticDataAccessor.getLanguageAccessor(language);

	String[] names = argTypes.length() == 0 ? new String[0] : argTypes.split(",");
	// makeMethodData takes only an array made as JavaType[].
	Type[] args = new JavaType[names.length];
	for (int i = 0; i < names.length; i++) {
	    args[i] = JavaTypeManager.getType(names[i]);
	}
	return accessor.makeMethodData(accessor.makeClassData(className), methodName, JavaTypeManager.getType(returnType),
		args, isStatic, JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED));
    }

    MethodCallEntry methodCall(int threadIndex, int count, MethodData method, int id, long location) {
	MethodCallEntry call = new MethodCallEntry(threadIndex, count, method, id, location);
	getCallStack(threadIndex).push(call);
	return call;
    }

    /**
     * An exception name of null makes a plain exit. The exit carries the call it returns to, or
     * null when the call that ends is the first open one of its thread.
     */
    LogEntry methodExit(int threadIndex, String exceptionName) {
	Stack<MethodCallEntry> stack = getCallStack(threadIndex);
	// The exit of a call made before the log begins has no call to return to, and CallTree cannot
	// build a caller without one, so it is left out.
	if (stack.isEmpty()) {
	    return UnknownEntry.getInstance();
	}
	stack.pop();

	MethodExitEntry exit;
	if (exceptionName == null) {
	    exit = new MethodExitEntry(threadIndex);
	} else {
	    exit = new MethodExitByThrowExceptionEntry(threadIndex, exceptionName);
	}
	if (!stack.isEmpty()) {
	    exit.setCallerInfo(stack.peek());
	}
	return exit;
    }

    private Stack<MethodCallEntry> getCallStack(int threadIndex) {
	Stack<MethodCallEntry> stack = callStacks.get(threadIndex);
	if (stack == null) {
	    stack = new Stack<MethodCallEntry>();
	    callStacks.put(threadIndex, stack);
	}
	return stack;
    }
}
