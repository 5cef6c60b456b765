package bralazo.logloader;

import bralazo.LanguageType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a binary log in units of unitSize bytes. A file whose length is not a whole number of
 * units was cut off while it was written, and none of it is read. With preLoad it parses the whole
 * file up front and counts the method calls.
 */
public class BinaryLogFile extends LogFile {
    private final int unitSize;

    private InputStream stream;

    public BinaryLogFile(File logFile, LanguageType language, int unitSize, LogParser parser, boolean preLoad) {
	super(logFile, language, parser, preLoad);
	this.unitSize = unitSize;

	if (logFile.length() % unitSize != 0) {
	    stream = null;
	    return;
	}
	try {
	    stream = new BufferedInputStream(new FileInputStream(logFile));

	    if (preLoad) {
		preLoad(parser);
	    }
	} catch (FileNotFoundException e) {
	    // Without a stream, hasLogSource is false and no call count is set.
	    stream = null;
	}
    }

    /**
     * Returns the next unit as a byte array, or null at the end of the file, which closes it.
     */
    @Override
    protected Object read() {
	if (stream == null) {
	    return null;
	}
	byte[] unit = new byte[unitSize];
	int length;
	try {
	    length = stream.readNBytes(unit, 0, unitSize);
	} catch (IOException e) {
	    length = -1;
	}
	if (length < unitSize) {
	    try {
		stream.close();
	    } catch (IOException e) {
	    }
	    stream = null;
	    return null;
	}
	return unit;
    }

    public boolean hasLogSource() {
	return stream != null;
    }
}
