/*
 * Wraps another Reader and skips to the start position once, in the constructor. It then counts
 * the characters it hands out and returns -1 once the span's length is reached.
 */
package bralazo.utility;

import java.io.IOException;
import java.io.Reader;

/*
 * pBegin から pEnd の範囲だけを読み込む Reader です。
 */
public class FileRangeReader extends Reader {
    private Reader r;
    private long size;
    private long offset;

    public FileRangeReader (Reader r, long pBegin, long pEnd) throws IOException {
        this.r = r;
        this.r.skip(pBegin);
        // pEnd below pBegin gives a negative size, and read then passes every call straight
        // through with no limit.
        this.size = pEnd - pBegin;
        this.offset = 0;
    }

    @Override
    public void close() throws IOException {
        this.r.close();
    }

    @Override
    public int read(char[] buf, int off, int len) throws IOException {
        if (this.size == this.offset) {
            return -1;
        }
        if (this.size < 0) {
            return this.r.read(buf, off, len);
        } else {
            int bytes = this.r.read(buf, off, len);
            // A read that would cross the end has its count cut to what is left. For example, size
            // 10, offset 8 and 5 chars read gives 2.
            if (this.offset > this.size - bytes) {
                bytes = (int)(this.size - this.offset);
            }
            this.offset += bytes;
            return bytes;
        }
    }
}
