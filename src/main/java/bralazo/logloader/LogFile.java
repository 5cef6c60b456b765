package bralazo.logloader;

import bralazo.LanguageType;

import java.io.File;
import java.util.Queue;

/**
 * A log read from one file. The constructor reads nothing: a subclass opens its source after it
 * and, with preLoad, parses the whole file up front and sets the call count. The count stays -1,
 * meaning unknown, until then.
 */
public abstract class LogFile extends LogIterator {
    private final File file;

    private int methodCallCount;

    protected LogFile(File file, LanguageType language, LogParser parser, boolean preLoad) {
        super(language, parser);
        this.file = file;
        methodCallCount = -1;
    }

    /**
     * Returns the next log of the file, or null at its end.
     */
    protected abstract Object read();

    /**
     * Parses every log of the file, keeps its entries and sets the call count. A subclass calls
     * this once its source is open.
     */
    protected void preLoad(LogParser parser) {
        int count = 0;
        Object log;
        while ((log = read()) != null) {
            Queue<LogEntry> queue = parser.parse(log);

            LogEntry entry;
            while ((entry = queue.poll()) != null) {
                if (entry.getEntryType() == EntryType.METHOD_CALL) {
                    count++;
                }
                if (entry.getEntryType() != EntryType.UNKNOWN) {
                    addEntry(entry);
                }
            }
        }
        // 设置方法调用个数
        setMethodCallCount(count);
    }

    @Override
    public Object getNextLog() {
        return read();
    }

    protected void setMethodCallCount(int count) {
        methodCallCount = count;
    }

    @Override
    public int getMethodCallCount() {
        return methodCallCount;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    /**
     * The log table shows this in its file column.
     */
    @Override
    public String toString() {
        return getName();
    }
}
