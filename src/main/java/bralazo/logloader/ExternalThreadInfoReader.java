package bralazo.logloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the thread declarations ("@thread index "name"" lines) of a separate file and then the
 * wrapped log, so that a log read only in part keeps its thread names. A file that cannot be read
 * adds nothing. No empty line is ever given, because TextLogFile takes one for the end of the log.
 */
public class ExternalThreadInfoReader extends Reader {
    private final Reader reader;

    private final String threadInfo;

    private int position;

    /**
     * The last character given; a line break after a line break would make an empty line.
     */
    private int last;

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
	last = '\n';
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
	int n = 0;
	while (n < len) {
	    int c;
	    if (position < threadInfo.length()) {
		c = threadInfo.charAt(position++);
	    } else if ((c = reader.read()) == -1) {
		break;
	    }
	    if (c == '\n' && last == '\n') {
		continue;
	    }
	    cbuf[off + n++] = (char) c;
	    last = c;
	}
	if (n == 0 && len > 0) {
	    return -1;
	}
	return n;
    }

    @Override
    public void close() throws IOException {
	reader.close();
    }
}
