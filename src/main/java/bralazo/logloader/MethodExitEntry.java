/*
 * A plain method exit on a thread, printed as a closing brace.
 */
package bralazo.logloader;

public class MethodExitEntry implements LogEntry {
    private final int threadIndex;
    /**
     * Stays null until setCallerInfo; TDLLogParser doesn't set it, and LogLoader passes it to the
     * tree as is.
     */
    private MethodCallEntry caller;

    public MethodExitEntry(int index) {
	threadIndex = index;
	caller = null;
    }

    public int getThreadIndex() {
	return threadIndex;
    }

    public void setCallerInfo(MethodCallEntry caller) {
	this.caller = caller;
    }

    public MethodCallEntry getCaller() {
	return caller;
    }

    public EntryType getEntryType() {
	return EntryType.METHOD_EXIT;
    }

    @Override
    public String toString() {
	return "}";
    }
}
