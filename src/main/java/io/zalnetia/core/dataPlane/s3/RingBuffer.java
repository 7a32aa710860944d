/*
 * A fixed-capacity circular byte queue. write appends at writePos, read and skip consume from
 * readPos, and indexOf searches the unread bytes for a boundary sequence; both positions wrap
 * modulo size. None of the calls blocks: each moves at most what fits or what is buffered and
 * returns the count, which may be 0. Nothing is synchronized, so one buffer must not be shared
 * across threads without outside locking.
 */
package io.zalnetia.core.dataPlane.s3;

public class RingBuffer {
    private final byte[] buffer;
    private final int size;
    private int readPos;
    private int writePos;

    public RingBuffer(int capacity) {
        // One slot always stays free so that a full buffer can be told apart from an empty one
        this.buffer = new byte[capacity + 1];
        this.size = capacity + 1;
    }

    /**
     * Equal positions mean empty. With capacity 4 (size 5), readPos 3 and writePos 1, the data
     * wraps and 1 + 5 - 3 = 3 bytes are buffered.
     */
    public int available() {
        if (writePos >= readPos) {
            return writePos - readPos;
        } else {
            return writePos + size - readPos;
        }
    }

    public int remaining() {
        return size - available() - 1;
    }

    public int write(byte[] data, int off, int len) {
        int remaining = remaining();
        if (len > remaining) {
            len = remaining;
        }
        // The copy splits when it passes the array end. With writePos 4, len 3 and size 5, tail is
        // 2, so one byte goes to index 4 and two to indexes 0 and 1, leaving writePos at 2.
        if (writePos + len > size) {
            int tail = (writePos + len) - size;
            System.arraycopy(data, off, buffer, writePos, len - tail);
            System.arraycopy(data, off + len - tail, buffer, 0, tail);
        } else {
            System.arraycopy(data, off, buffer, writePos, len);
        }
        writePos = (writePos + len) % size;
        return len;
    }

    public int read(byte[] data, int off, int len) {
        int available = available();
        if (len > available) {
            len = available;
        }
        // Splits the copy the same way write does, so wrapped data comes out in order.
        if (readPos + len > size) {
            int tail = (readPos + len) - size;
            System.arraycopy(buffer, readPos, data, off, len - tail);
            System.arraycopy(buffer, 0, data, off + len - tail, tail);
        } else {
            System.arraycopy(buffer, readPos, data, off, len);
        }
        readPos = (readPos + len) % size;
        return len;
    }

    public int skip(int len) {
        int available = available();
        if (len > available) {
            len = available;
        }
        // Discards bytes by moving readPos only, without copying them.
        readPos = (readPos + len) % size;
        return len;
    }

    // Returns the offset of the boundary from the read position, or -1 if it is not fully buffered
    public int indexOf(byte[] boundary) {
        int r = readPos;
        int i = 0;
        while (r != writePos) {
            int j = r;
            int matched = 0;
            // A match that runs into writePos is incomplete and not reported, so the caller can
            // buffer more and search again. Every start position is tried, which costs up to
            // unread length times boundary length comparisons.
            while (matched < boundary.length && j != writePos && buffer[j] == boundary[matched]) {
                j = (j + 1) % size;
                matched++;
            }
            if (matched == boundary.length) {
                return i;
            }
            r = (r + 1) % size;
            i++;
        }
        return -1;
    }
}
