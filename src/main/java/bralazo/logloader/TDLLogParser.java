/*
 * Parses one text line of a JVM trace into entries: thread names, object classes, method calls,
 * plain exits and exits by exception. Lines are split on spaces and the characters #()=, and the
 * first token picks the kind. JNI type descriptors are turned into Java type names through
 * translateJniType. State carries across lines: the last thrown exception and the object-to-class
 * map live in the parser, and every call returns the same entry queue, which the caller must
 * drain.
 */
package bralazo.logloader;

import bralazo.staticdata.StaticDataAccessor;
import bralazo.staticdata.Type;
import bralazo.staticdata.java.JavaStaticDataAccessor;
import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaType;
import bralazo.staticdata.java.data.JavaTypeManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class TDLLogParser implements LogParser {
    /**
     * Set by a "throw" line and kept until the next one; a later "} e" exit on any thread reports
     * it.
     */
    private String lastThrowedException = null;

    private Map<Integer, String> objectClassMap = new TreeMap<Integer, String>();

    /**
     * Shared by every parse call; entries a caller doesn't remove show up again in the next
     * result.
     */
    private final Queue<LogEntry> entries;

    public TDLLogParser() {
	entries = new LinkedList<LogEntry>();
    }

    public Queue<LogEntry> parse(Object log) {
	if (!(log instanceof String)) {
	    entries.offer(UnknownEntry.getInstance());
	    return entries;
	}
	String line = (String) log;

	// With these delimiters a descriptor such as "run()V" splits into "run" and "V", and
	// "main([Ljava/lang/String;)V" into "main", "[Ljava/lang/String;" and "V".
	StringTokenizer st = new StringTokenizer(line, " #()=");

	String token;
	if (!st.hasMoreTokens()) { // 本行为空
	    entries.offer(UnknownEntry.getInstance());
	    return entries;
	}
	token = st.nextToken();

	// Example: '@thread 3 "main worker"' gives tokens 3, '"main' and 'worker"', so the entry has
	// index 3 and name "main worker". Without a quoted name, or with a non-numeric index, the line
	// is unknown.
	if (token.equals("@thread")) {
	    if (st.hasMoreTokens()) {
		try {
		    token = st.nextToken();
		    int index = Integer.parseInt(token);

		    StringBuffer buffer = new StringBuffer();
		    boolean inThreadName = false;
		    // The name starts at the first token that begins with a quote and ends at a token that
		    // ends with a quote, without the quotes. Tokens are joined with single spaces, and the
		    // trailing space is dropped below.
		    while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token.startsWith("\"")) {
			    inThreadName = true;
			    token = token.substring(1);
			}
			if (inThreadName) {
			    if (token.charAt(token.length() - 1) == '\"') {
				buffer.append(token.substring(0, token.length() - 1) + ' ');
				break;
			    }
			    buffer.append(token + ' ');
			}
		    }
		    if (buffer.length() == 0) {
			entries.offer(UnknownEntry.getInstance());
			return entries;
		    }

		    entries.offer(new ThreadStartEntry(buffer.substring(0, buffer.length() - 1), index));
		    return entries;
		} catch (NumberFormatException e) {
		    entries.offer(UnknownEntry.getInstance());
		    return entries;
		}
	    } else {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }
	} else if (token.equals("@object")) {
	    if (!st.hasMoreTokens()) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }
	    token = st.nextToken();
	    if (!token.startsWith("0x")) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }

	    int id;
	    try {
		// Reads the hex digits between "0x" and the last two characters, so "0x12ab34" gives
		// 0x12ab, which is 4779.
		id = Integer.parseInt(token.substring(2, token.length() - 2), 16);
	    } catch (NumberFormatException e) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }
	    if (!st.hasMoreTokens()) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }
	    token = st.nextToken();
	    // The class token is a JNI descriptor, so "Lfoo/Bar;" is stored as "foo.Bar"; the line
	    // adds no entry.
	    String className = translateJniType(token);
	    objectClassMap.put(id, className);
	    return entries;
	}

	// 获得线程索引
	int threadIndex;
	try {
	    // Every other line starts with the thread index; a non-numeric first token makes it
	    // unknown.
	    threadIndex = Integer.parseInt(token);
	} catch (NumberFormatException e) {
	    entries.offer(UnknownEntry.getInstance());
	    return entries;
	}

	// 获得方法信息

	if (!st.hasMoreTokens()) {
	    entries.offer(UnknownEntry.getInstance());
	    return entries;
	}
	token = st.nextToken();
	// A "}" is an exit. "} e" becomes an exit by exception only once some "throw" line has been
	// seen; any other follow-up gives a plain exit.
	if (token.equals("}")) {
	    if (st.hasMoreTokens()) {
		token = st.nextToken();
		if (token.equals("e") && lastThrowedException != null) {
		    entries.offer(new MethodExitByThrowExceptionEntry(threadIndex,
			    translateJniType(lastThrowedException)));
		    return entries;
		}
	    }
	    entries.offer(new MethodExitEntry(threadIndex));
	    return entries;
	} else if (token.equals("throw")) {
	    if (st.hasMoreTokens()) {
		lastThrowedException = st.nextToken();
	    }
	    return entries;
	} else if (token.equals("catch")) {
	    return entries;
	} else if (token.equals("static")) {
	    if (!st.hasMoreTokens()) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }
	    Object[] methodData = getMethodData(st);
	    if (methodData == null) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }

	    StaticDataAccessor accessor = JavaStaticDataAccessor.getInstance();

	    Type[] argTypes = new JavaType[((String[]) methodData[3]).length];
	    for (int i = 0; i < argTypes.length; i++) {
		argTypes[i] = JavaTypeManager.getType(((String[]) methodData[3])[i]);
	    }

	    // Static calls get object id 0 and the static flag true; the access modifier is not known
	    // from the log.
	    entries.offer(new MethodCallEntry(threadIndex, accessor.makeMethodData(accessor.makeClassData(
		    (String) methodData[0]), (String) methodData[2], JavaTypeManager.getType((String) methodData[1]),
		    argTypes, true, JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED)), 0));
	    return entries;
	} else if (token.startsWith("0x")) {
	    // 非静态数据
	    int id;
	    try {
		// The id is read as on an "@object" line; the entry below carries it.
		id = Integer.parseInt(token.substring(2, token.length() - 2), 16);
	    } catch (NumberFormatException e) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }

	    // 解析对应方法的名字和参数
	    Object[] methodData = getMethodData(st);
	    if (methodData == null) {
		entries.offer(UnknownEntry.getInstance());
		return entries;
	    }

	    StaticDataAccessor accessor = JavaStaticDataAccessor.getInstance();

	    Type[] argTypes = new JavaType[((String[]) methodData[3]).length];
	    for (int i = 0; i < argTypes.length; i++) {
		argTypes[i] = JavaTypeManager.getType(((String[]) methodData[3])[i]);
	    }

	    // Same as the static case, but with the parsed object id and the static flag false.
	    entries.offer(new MethodCallEntry(threadIndex, accessor.makeMethodData(accessor.makeClassData(
		    (String) methodData[0]), (String) methodData[2], JavaTypeManager.getType((String) methodData[1]),
		    argTypes, false, JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED)), id));
	    return entries;

	}

	// Any other second token, such as a method name without a static marker or object id, makes
	// the line unknown.
	entries.offer(UnknownEntry.getInstance());
	return entries;
    }

	/*
	 * Return Object[] {declaringClass,returnType,methodName,argumentTypes}
	 */
    private Object[] getMethodData(StringTokenizer st) {
	// Returns null if the tokens stop before a return type or a class descriptor among them is cut
	// off before its ';'. After the method name, a single remaining token is the return type with no
	// arguments. Two remaining tokens are a comma list of arguments followed by the return type. The
	// class name, each argument type and the return type go through translateJniType.
	if (!st.hasMoreTokens()) {
	    return null;
	}
	String className = translateJniType(st.nextToken());
	if (!st.hasMoreTokens()) {
	    return null;
	}
	String methodName = st.nextToken();
	String returnType = null;

	if (!st.hasMoreTokens()) {
	    return null;
	}
	String argsText = null;
	String argsOrReturnType = st.nextToken();

	// 获取参数类型
	String[] args;
	if (st.hasMoreTokens()) { // 有参数
	    argsText = argsOrReturnType;
	    returnType = translateJniType(st.nextToken());
	    StringTokenizer st2 = new StringTokenizer(argsText, ",");
	    int num = st2.countTokens();
	    args = new String[num];
	    for (int i = 0; i < num; i++) {
		args[i] = translateJniType(st2.nextToken());
	    }
	} else {
	    args = new String[0];
	    returnType = translateJniType(argsOrReturnType);
	}
	if (className == null || returnType == null || Arrays.asList(args).contains(null)) {
	    return null;
	}
	return new Object[] { className, returnType, methodName, args };
    }

	/*
	 * 把[Z这类JNI内部看到的类型描述符变成字符串类型
	 */
    private String translateJniType(String text) {
	// Walks the text one type at a time. Leading '[' marks are counted, one letter or an L...;
	// class name is translated, the '[]' pairs are appended, then a comma. Example: "[[I" gives
	// "int[][]" and "Ljava/lang/String;I" gives "java.lang.String,int".
	StringBuffer buffer = new StringBuffer();

	int arrayCount = 0;

	int i = 0;
	while (i < text.length()) {
	    while (i < text.length() && text.charAt(i) == '[') { // 数组的情况
		arrayCount++;
		i++;
	    }
	    if (i < text.length()) {
		char c = text.charAt(i);
		switch (c) {
		case 'Z':
		    buffer.append("boolean");
		    break;
		case 'B':
		    buffer.append("byte");
		    break;
		case 'C':
		    buffer.append("char");
		    break;
		case 'S':
		    buffer.append("short");
		    break;
		case 'I':
		    buffer.append("int");
		    break;
		case 'J':
		    buffer.append("long");
		    break;
		case 'F':
		    buffer.append("float");
		    break;
		case 'D':
		    buffer.append("double");
		    break;
		case 'V':
		    buffer.append("void");
		    break;
		case 'L': {
		    // Jumps to the ';' so the loop resumes after the class name; without one the text is
		    // cut off and gives null.
		    int end = text.indexOf(';', i);
		    if (end < 0) {
			return null;
		    }
		    String subString = text.substring(i + 1, end);
		    buffer.append(subString.replace('/', '.'));
		    i = end;
		    break;
		}
		// An unrecognised character adds no name but still gets its comma, so "X" alone gives an
		// empty string.
		default:
		    break;
		}
		i++;
	    }
	    for (int j = 0; j < arrayCount; j++) {
		buffer.append("[]");
	    }
	    arrayCount = 0;
	    buffer.append(",");
	}
	return buffer.substring(0, buffer.length() - 1);
    }
}
