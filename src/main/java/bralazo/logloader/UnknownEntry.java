/*
 * One shared entry stands for every line that can't be parsed; LogIterator drops entries of type
 * UNKNOWN.
 */
package bralazo.logloader;

public class UnknownEntry implements LogEntry {
    private static UnknownEntry singleton;

    static {
	singleton = new UnknownEntry();
    }

    private UnknownEntry() {

    }

    public static UnknownEntry getInstance() {
	return singleton;
    }

    public EntryType getEntryType() {
	return EntryType.UNKNOWN;
    }
}
