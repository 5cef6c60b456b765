/*
 * Turns one raw log item into a queue of log entries for a LogIterator.
 */
package bralazo.logloader;

import java.util.Queue;

public interface LogParser {
    public Queue<LogEntry> parse(Object log);
}
