/*
 * Pulls raw logs from a subclass's source, parses each with a LogParser and hands out the entries
 * one by one, dropping UNKNOWN ones. next and hasNext refill the queue first while hasLogSource is
 * true.
 */
package bralazo.logloader;

import bralazo.LanguageType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public abstract class LogIterator {
    private final Queue<LogEntry> entries;

    private final LogParser parser;
    private final LanguageType language;

    protected LogIterator(LanguageType language, LogParser parser) {
        entries = new LinkedList<LogEntry>();

        this.parser = parser;
        this.language = language;
    }

    public LogEntry next() {
        if (hasLogSource()) {
            getNextEntries();
            return entries.poll();
        } else {
            return entries.poll();
        }
    }

    public boolean hasNext() {
        if (hasLogSource()) {
            getNextEntries();
            return !entries.isEmpty();
        } else {
            return !entries.isEmpty();
        }
    }

    /**
     * Parses logs only while the queue is empty and stops at a null log, so one call adds the
     * known entries of at most one log.
     */
    private void getNextEntries() {
        Object log;
        while (entries.isEmpty() && (log = getNextLog()) != null) {
            Iterator<LogEntry> it = parser.parse(log).iterator();
            while (it.hasNext()) {
                LogEntry entry = it.next();
                // TDLLogParser returns the same queue on every call; removing each entry empties
                // it, so old entries don't come back with the next log.
                it.remove();
                if (entry.getEntryType() != EntryType.UNKNOWN) {
                    entries.offer(entry);
                }
            }
        }
    }

    public LanguageType getLanguageType() {
        return language;
    }

    public void addEntry(LogEntry entry) {
        entries.offer(entry);
    }

    public abstract boolean hasLogSource();

    public abstract Object getNextLog();

    public abstract int getMethodCallCount();
}
