/*
 * A thread's index and name from a thread line; LogLoader uses it to name that thread's call tree.
 */
package bralazo.logloader;

public class ThreadStartEntry implements LogEntry {
    private final String name;

    private final int index;

    public ThreadStartEntry(String threadName, int index) {
	this.name = threadName;
	this.index = index;
    }

    public EntryType getEntryType() {
	return EntryType.THREAD_START;
    }

    public int getIndex() {
	return this.index;
    }

    public String getName() {
	return this.name;
    }

    /**
     * Equal name and index make two entries equal, so LogLoader's set keeps one per repeated
     * thread line. hashCode scales the name hash by index + 1; index 2 gives three times the hash.
     */
    @Override
    public boolean equals(Object o) {
	if (o == null || !(o instanceof ThreadStartEntry)) {
	    return false;
	}
	ThreadStartEntry entry = (ThreadStartEntry) o;
	if (entry.name.equals(this.name) && entry.index == this.index) {
	    return true;
	}
	return false;
    }

    @Override
    public int hashCode() {
	return this.name.hashCode() * (this.index + 1);
    }
}
