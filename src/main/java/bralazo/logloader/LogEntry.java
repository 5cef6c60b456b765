package bralazo.logloader;

/**
 * One entry of a log: a call, an exit, a thread start or an unknown line.
 */
public interface LogEntry {
    public EntryType getEntryType();
}
