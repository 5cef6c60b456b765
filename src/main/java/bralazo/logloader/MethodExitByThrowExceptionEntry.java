/*
 * A method exit caused by a throw; it adds the exception's class name, which LogLoader turns into
 * class data for the tree.
 */
package bralazo.logloader;

public class MethodExitByThrowExceptionEntry extends MethodExitEntry implements LogEntry {
    private final String exceptionName;

    public MethodExitByThrowExceptionEntry(int index, String exceptionName) {
	super(index);
	this.exceptionName = exceptionName;
    }

    public String getExceptionName() {
	return this.exceptionName;
    }

    public EntryType getEntryType() {
	return EntryType.METHOD_EXIT_BY_EXCEPTION;
    }
}
