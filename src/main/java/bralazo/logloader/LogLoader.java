/*
 * Replays a log iterator's entries into per-thread call trees of a new group. Calls and exits go
 * to the tree of their thread index, which is created on first use. Thread-start entries are
 * gathered and their names applied once every entry is read, when the trees exist. With
 * LOAD_CLINIT off, calls and exits nested in a <clinit> are skipped using a per-thread depth. That
 * depth lives in a static map, which keeps its counts from one load to the next.
 */
package bralazo.logloader;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.CallTreeManager;
import bralazo.staticdata.ClassData;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.StaticDataAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogLoader {
    private static final String CLINIT_STRING = "<clinit>";

    /**
     * Public and mutable: when false, static initialiser calls and everything they call are left
     * out of the trees.
     */
    public static boolean LOAD_CLINIT = true;
    private static Map<Integer, Integer> inClinitMap = new HashMap<Integer, Integer>();

    public static CallTreeGroup load(LogIterator it) {
	return load(CallTreeManager.getInstance().makeCallTreeGroup(it), it);
    }

    private static CallTreeGroup load(CallTreeGroup group, LogIterator it) {
	Set<ThreadStartEntry> threadNames = new HashSet<ThreadStartEntry>();
	while (it.hasNext()) {
	    LogEntry entry = it.next();
	    if (entry == null)
		continue;

	    EntryType type = entry.getEntryType();
	    if (type == EntryType.METHOD_CALL) {
		MethodCallEntry call = (MethodCallEntry) entry;

		int threadIndex = call.getThreadIndex();
		MethodData method = call.getMethod();

		if (!LOAD_CLINIT) {
		    // Example with LOAD_CLINIT off on thread 3: a <clinit> call sets the depth to 1 and a
		    // call inside it makes 2. Two exits bring it back to 0, and the next call is loaded. A
		    // later <clinit> on that thread raises 0 to 1 through the first branch.
		    if (inClinitMap.containsKey(threadIndex) && (inClinitMap.get(threadIndex) > 0
			    || call.getMethodName().equals(CLINIT_STRING))) {
			inClinitMap.put(threadIndex, inClinitMap.get(threadIndex) + 1);
			continue;
		    } else if (call.getMethodName().equals(CLINIT_STRING)) {
			inClinitMap.put(threadIndex, 1);
			continue;
		    }
		}

		CallTree tree = getCallTree(group, threadIndex);
		// -1 is the count a MethodCallEntry gets when the log gives none, so the overload without
		// a count is used.
		if (call.getMethodCallCount() == -1)
		    tree.methodCall(method, call.getObjectId());
		else
		    tree.methodCall(method, call.getObjectId(), call.getMethodCallCount());
	    } else if (type == EntryType.METHOD_EXIT) {
		MethodExitEntry exit = (MethodExitEntry) entry;

		int threadIndex = exit.getThreadIndex();

		if (!LOAD_CLINIT && inClinitMap.containsKey(threadIndex) && inClinitMap.get(threadIndex) > 0) {
		    inClinitMap.put(threadIndex, inClinitMap.get(threadIndex) - 1);
		} else {
		    CallTree tree = getCallTree(group, threadIndex);
		    tree.methodExit(exit.getCaller());

		}
	    } else if (type == EntryType.METHOD_EXIT_BY_EXCEPTION) {
		MethodExitByThrowExceptionEntry exception = (MethodExitByThrowExceptionEntry) entry;

		int threadIndex = exception.getThreadIndex();

		// As for a plain exit, an exit inside a skipped <clinit> only lowers the depth.
		if (!LOAD_CLINIT && inClinitMap.containsKey(threadIndex) && inClinitMap.get(threadIndex) > 0) {
		    inClinitMap.put(threadIndex, inClinitMap.get(threadIndex) - 1);
		    continue;
		}

		// 1. 获取类型
		StaticDataAccessor accessor = StaticDataAccessor.getLanguageAccessor(it.getLanguageType());
		ClassData exceptionClass = accessor.makeClassData(exception.getExceptionName());

		// 2. 设置Exit带异常
		CallTree tree = getCallTree(group, threadIndex);
		tree.methodExitWithException(exception.getCaller(), exceptionClass);
	    } else if (type == EntryType.THREAD_START) {
		ThreadStartEntry th = (ThreadStartEntry) entry;
		threadNames.add(th);
	    }
	}

	// Names are set after the loop, so a thread whose start line comes before any of its calls
	// still gets its name; threads with no tree are skipped.
	for (ThreadStartEntry th : threadNames) {
	    CallTree tree = CallTreeManager.getInstance().getCallTree(group, new Integer(th.getIndex()));
	    if (tree != null)
		tree.setName(th.getName());
	}
	return group;
    }

    private static CallTree getCallTree(CallTreeGroup group, int threadIndex) {
	CallTree tree = CallTreeManager.getInstance().getCallTree(group, new Integer(threadIndex));
	if (tree == null)
	    tree = CallTreeManager.getInstance().makeCallTree(group, new Integer(threadIndex));
	return tree;
    }
}
