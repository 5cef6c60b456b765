/*
 * A parsed method call: thread index, method data, receiver object id, and an optional call count
 * and caller location, with -1 meaning absent for both. The getters read through to the method
 * data, and toString prints the call as the opening line of a trace.
 */
package bralazo.logloader;

import bralazo.staticdata.MethodData;
import bralazo.staticdata.Type;

public class MethodCallEntry implements LogEntry {
    private final int threadIndex;
    private final MethodData method;
    private final int objectId;
    private final int methodCallCount;

    // 此方法被调用点的指令位置
    private final long callerLocation;

    public MethodCallEntry(int threadIndex, int methodCallCount, MethodData method, int id, long callerLocation) {
	this.threadIndex = threadIndex;
	this.methodCallCount = methodCallCount;
	this.objectId = id;
	this.callerLocation = callerLocation;
	this.method = method;
    }

    /**
     * For a log without call counts or caller locations; LogLoader sees the -1 count and uses the
     * tree overload without one.
     */
    public MethodCallEntry(int threadIndex, MethodData method, int id) {
	this(threadIndex, -1, method, id, -1);
    }

    public EntryType getEntryType() {
	return EntryType.METHOD_CALL;
    }

    public int getThreadIndex() {
	return threadIndex;
    }

    public int getObjectId() {
	return objectId;
    }

    public Type[] getArgs() {
	return method.getArgmentTypes();
    }

    public String getFullClassName() {
	return method.getBelongClass().getFullName();
    }

    public String getMethodName() {
	return method.getName();
    }

    public String getSignature() {
	return method.toString();
    }

    public Type getReturnType() {
	return method.getReturnType();
    }

    public int getMethodCallCount() {
	return methodCallCount;
    }

    public MethodData getMethod() {
	return method;
    }

    public long getCallerLocation() {
	return callerLocation;
    }

    @Override
    public String toString() {
	// Example: thread 2, count 5, no caller location, object id 7, method bar with two arguments
	// gives "@2 5 ", the return type and a space, the class, "(7)bar(", the two type names joined
	// by a comma, and "){".
	StringBuilder builder = new StringBuilder();
	if (threadIndex >= 0)
	    builder.append("@" + threadIndex + " ");
	if (methodCallCount >= 0)
	    builder.append(methodCallCount + " ");
	if (callerLocation >= 0)
	    builder.append("From:" + callerLocation + " ");

	builder.append(method.getReturnType().toString() + " ");
	builder.append(method.getBelongClass() + "(");
	builder.append(objectId + ")");
	builder.append(method.getName() + "(");
	Type[] parameters = method.getArgmentTypes();
	for (Type para : parameters) {
	    builder.append(para.getTypeName() + ",");
	}
	// drop the trailing comma, if any argument was appended
	if (parameters.length > 0)
	    builder.deleteCharAt(builder.length() - 1);
	builder.append("){");

	return builder.toString();
    }
}
