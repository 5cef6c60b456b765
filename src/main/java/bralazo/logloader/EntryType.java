package bralazo.logloader;

/**
 * The kind of one log entry.
 */
public enum EntryType {
    UNKNOWN, METHOD_CALL, METHOD_EXIT, METHOD_EXIT_BY_EXCEPTION, THREAD_START
}
