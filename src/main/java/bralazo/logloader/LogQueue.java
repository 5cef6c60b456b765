/*
 * A log iterator with no source: hasLogSource is false and getNextLog gives null, so it yields
 * only entries pushed in through addEntry, and it reports -1 as its method call count.
 */
package bralazo.logloader;

import bralazo.LanguageType;

import java.util.Queue;

public class LogQueue extends LogIterator {
    private final LanguageType language;

    public LogQueue(LanguageType language, LogParser parser, Queue<?> logSource) {
        super(language, parser);
        this.language = language;
    }

    @Override
    public LanguageType getLanguageType() {
        return language;
    }

    @Override
    public boolean hasLogSource() {
        return false;
    }

    @Override
    public Object getNextLog() {
        return null;
    }

    @Override
    public int getMethodCallCount() {
        return -1;
    }
}
