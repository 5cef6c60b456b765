package bralazo.logloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the thread declarations ("@thread index "name"" lines) of a separate file and then the
 * wrapped log, so that a log read only in part keeps its thread names. A file that cannot be read
 * adds nothing.
 */
public class ExternalThreadInfoReader extends Reader {
    private final Reader reader;

    private final String threadInfo;

    private int position;

    public ExternalThreadInfoReader(Reader reader, File external) {
	this.reader = reader;

	StringBuffer buffer = new StringBuffer();
	try {
	    BufferedReader in = new BufferedReader(new FileReader(external));
	    try {
		String line;
		while ((line = in.readLine()) != null) {
		    if (line.startsWith("@thread")) {
			buffer.append(line).append('\n');
		    }
		}
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    // What was read before the error is kept; a missing file reads as empty.
	}
	threadInfo = buffer.toString();
	position = 0;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
	if (position < threadInfo.length()) {
	    int n = Math.min(len, threadInfo.length() - position);
	    threadInfo.getChars(position, position + n, cbuf, off);
	    position += n;
	    return n;
	}
	return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
	reader.close();
    }
}
