package bralazo.logloader;

import bralazo.LanguageType;
import bralazo.utility.FileRangeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads text split at any separator character. With preLoad it parses the whole input up front and
 * counts the method calls.
 */
public class TextLogFile extends LogFile {
    private final Set<Character> separatorSet;

    private Reader reader;

    public TextLogFile(File logFile, LanguageType language, String separators, LogParser parser, boolean preLoad,
	    int pbegin, int pend, File externalLogFile) {
	super(logFile, language, parser, preLoad);
	separatorSet = new TreeSet<Character>();

	for (int i = 0; i < separators.length(); i++) {
	    separatorSet.add(separators.charAt(i));
	}

	try {
	    // A non-negative pbegin limits reading to the range from pbegin to pend.
	    if (pbegin >= 0) {
		reader = new FileReader(logFile);
		reader = new BufferedReader(new FileRangeReader(reader, pbegin, pend));
	    } else
		reader = new BufferedReader(new FileReader(logFile));

	    if (externalLogFile != null) {
		reader = new ExternalThreadInfoReader(reader, externalLogFile);
	    }

	    // read returns null only at end of file, so preloading reads every chunk.
	    if (preLoad) {
		preLoad(parser);
	    }
	} catch (FileNotFoundException e) {
	    // Without a reader, hasLogSource is false and no call count is set.
	    reader = null;
	} catch (IOException e) {
	    // Only skipping to pbegin throws here; the opened file is closed.
	    try {
		reader.close();
	    } catch (IOException e2) {
	    }
	    reader = null;
	}
    }

    @Override
    protected Object read() {
	StringBuffer buffer = new StringBuffer();
	int i = -1;
	try {
	    while ((i = reader.read()) != -1) {
		char c = (char) i;
		if (separatorSet.contains(c)) {
		    break;
		}
		buffer.append(c);
	    }
	    if (i == -1) { // 文件结束
		reader.close();
	    }
	} catch (IOException e) {
	    // A read error ends the log, so the reader is closed too.
	    try {
		reader.close();
	    } catch (IOException e2) {
	    }
	}
	// Two separators in a row, such as "\r\n" when both are separators, give an empty chunk, which
	// is returned as an empty string; null means nothing more can be read.
	if (buffer.length() == 0 && i == -1) {
	    return null;
	}
	return buffer.toString();
    }

    public boolean hasLogSource() {
	if (reader != null) {
	    return true;
	}
	return false;
    }
}
