/*
 * Moves bytes through a ByteBudget in bounded chunks and reports each granted amount to a
 * ByteCountListener. Writes push a caller's array to a stream or channel chunk by chunk. Reads
 * pass the source through a ThrottledCollector, which charges the budget as bytes arrive, and
 * throttledInput wraps an array in a ThrottledInputStream that charges as it is read. Both inner
 * classes call back into consumeFromBudget, so every stream made from one instance shares its
 * budget and listener, and several public methods only alias these paths under other names.
 */
package io.zalnetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Objects;

/**
 * Transfers bytes in chunks limited by a {@link ByteBudget} and reports every transmitted chunk to a
 * {@link ByteCountListener}.
 */
public final class ThrottledStreams {
    
    /**
     * Largest chunk requested per budget call in throttleBytes and writeThrottled.
     */
    private final static int BUFFER_SIZE = 4096;
    
    final private ByteBudget budget;
    final private ByteCountListener listener;
    
    public ThrottledStreams(ByteBudget budget, ByteCountListener listener) {
        this.budget = Objects.requireNonNull(budget);
        this.listener = Objects.requireNonNull(listener);
    }
    
    public boolean isThrottled() {
        return budget.isThrottled();
    }
    
    /**
     * Charges length bytes without moving data, requesting at most 4096 at a time. A budget may
     * grant less, and the loop asks again until the total is covered, e.g. 10000 takes at least
     * three calls. Zero or negative length does nothing.
     */
    public void throttleBytes(long length) {
        long remaining = length;
        while (remaining > 0) {
            final long bytes = Math.min(BUFFER_SIZE, remaining);
            remaining -= consumeFromBudget(bytes);
        }
    }
    
    /**
     * @param length
     *            the number of bytes we expect to read, used to presize the collecting buffer; may be null.
     */
    public byte[] readAllBytes(InputStream input, Long length) throws IOException {
        // The collector charges the budget as transferTo writes into it, so reading is throttled;
        // a null length presizes the buffer to 32 bytes.
        try (final CollectingOutputStream out = newCollector(length)) {
            input.transferTo(out);
            return out.toByteArray();
        }
    }
    
    public byte[] readAllBytes(InputStream input, long length) throws IOException {
        try (final CollectingOutputStream out = newCollector(length)) {
            input.transferTo(out);
            return out.toByteArray();
        }
    }
    
    public byte[] readAllBytes(ReadableByteChannel input, Long length) throws IOException {
        try (final CollectingOutputStream out = newCollector(length)) {
            // The channel is adapted to a stream so the same throttled collector path applies.
            Channels.newInputStream(input)
                .transferTo(out);
            return out.toByteArray();
        }
    }
    
    public byte[] readAllBytes(ReadableByteChannel input, long length) throws IOException {
        try (final CollectingOutputStream out = newCollector(length)) {
            Channels.newInputStream(input)
                .transferTo(out);
            return out.toByteArray();
        }
    }
    
    public void writeThrottled(final byte[] buffer, OutputStream output) throws IOException {
        final long length = buffer.length;
        int offset = 0;
        long remaining = length;
        while (remaining > 0) {
            // The cast is in range because the value never exceeds 4096.
            final int maxBytes = (int) Math.min(remaining, BUFFER_SIZE);
            // take as many bytes as the budget allows
            final int bytes = (int) budget.consumeBytes(maxBytes);
            
            // Each granted chunk is written and flushed before the next budget request, so output
            // pacing follows the grants.
            output.write(buffer, offset, bytes);
            output.flush();
            
            listener.reportTransmittedBytes(bytes);
            remaining -= bytes;
            offset += bytes;
        }
    }
    
    public void writeThrottled(final byte[] buffer, WritableByteChannel output) throws IOException {
        final long length = buffer.length;
        int offset = 0;
        long remaining = length;
        while (remaining > 0) {
            final int maxBytes = (int) Math.min(remaining, BUFFER_SIZE);
            // take as many bytes as the budget allows
            final int bytes = (int) budget.consumeBytes(maxBytes);
            
            // Position advances by what the channel reports written, not by the grant, since a
            // write may take fewer bytes than offered.
            int written = output.write(ByteBuffer.wrap(buffer, offset, bytes));
            
            listener.reportTransmittedBytes(written);
            remaining -= written;
            offset += written;
        }
    }
    
    public InputStream throttledInput(byte[] buffer) {
        return throttledInput(buffer, false);
    }
    
    /**
     * With requiresMark the stream tracks marks, so one mark/reset cycle charges the replayed
     * bytes once rather than twice.
     */
    public InputStream throttledInput(byte[] buffer, boolean requiresMark) {
        return new ThrottledInputStream(buffer, this, requiresMark);
    }
    
    // Names the cloud drivers use for the same throttled reads and writes.

    public InputStream openInputStream(byte[] buffer, boolean requiresMark) {
        return throttledInput(buffer, requiresMark);
    }

    public InputStream encode(byte[] buffer) {
        return throttledInput(buffer);
    }

    public byte[] readAll(InputStream input, long length) throws IOException {
        return readAllBytes(input, length);
    }

    public byte[] decode(InputStream input, long length) throws IOException {
        return readAllBytes(input, length);
    }

    public CollectingOutputStream openDownloadStream(long expectedLength) {
        return newCollector(expectedLength);
    }

    /**
     * Accounts for bytes an SDK sends on its own: waits for the budget and reports them.
     */
    public void reportUploaded(long length) {
        // No data moves: the call blocks in the budget for length bytes, and the listener hears
        // each grant.
        throttleBytes(length);
    }

    /**
     * A null expectedLength falls back to a 32-byte initial buffer.
     */
    public CollectingOutputStream newCollector(Long expectedLength) {
        return new ThrottledCollector(this, expectedLength);
    }
    
    public CollectingOutputStream newCollector(long expectedLength) {
        return new ThrottledCollector(this, expectedLength);
    }
    
    /**
     * Every grant, including zero, reaches the listener before it is returned to the looping
     * caller.
     */
    private long consumeFromBudget(long numBytes) {
        final long limitedBytes = budget.consumeBytes(numBytes);
        // Report how many bytes were actually consumed
        listener.reportTransmittedBytes(limitedBytes);
        return limitedBytes;
    }
    
    /**
     * Serves a fixed array and charges the budget as bytes are handed out; every state change runs
     * under $lock, and close leaves the data readable.
     */
    private static final class ThrottledInputStream extends InputStream {
        
        private final Object $lock = new Object();
        private final ThrottledStreams throttle;
        private final MarkTracker markTracker;
        
        private final byte[] data;
        
        private int position;
        private int markedPosition;
        
        /**
         * Without requiresMark no tracker exists, and every read is charged, even bytes replayed
         * after reset.
         */
        ThrottledInputStream(byte[] buffer, ThrottledStreams throttle, boolean requiresMark) {
            this.throttle = Objects.requireNonNull(throttle);
            this.markTracker = requiresMark ?
                new MarkTracker() :
                null;
            
            this.data = Objects.requireNonNull(buffer);
            this.position = 0;
            this.markedPosition = 0;
        }
        
        @Override
        public int read() {
            synchronized ($lock) {
                if (position >= data.length) {
                    // EOF
                    return -1;
                }
                int result;
                // Spins until the budget grants a byte, since a zero grant means no byte may pass
                // yet.
                do {
                    result = reserve(1);
                } while (result < 1);
                
                return data[position++] & 0xff;
            }
        }
        
        @Override
        public int read(byte b[], int off, int len) {
            synchronized ($lock) {
                // validate the requested range
                Objects.checkFromIndexSize(off, len, b.length);
                
                if (position >= data.length) {
                    // EOF
                    return -1;
                }
                
                // Length is clamped to what is left, e.g. 10000 bytes at position 9000 with len
                // 4096 reads at most 1000. A zero len returns 0 uncharged, though at the end of
                // the data -1 is returned first.
                final int remaining = data.length - position;
                if (len > remaining) {
                    len = remaining;
                }
                if (len <= 0) {
                    return 0;
                }
                
                int reserved;
                do {
                    reserved = reserve(len);
                } while (reserved < 1);
                // Only the granted count is copied, so a read may return fewer bytes than asked.
                System.arraycopy(data, position, b, off, reserved);
                position += reserved;
                return reserved;
            }
        }
        
        @Override
        public boolean markSupported() {
            // Marks work with or without a tracker because the whole array stays in memory;
            // readlimit is ignored.
            return true;
        }
        
        @Override
        public void mark(int readlimit) {
            synchronized ($lock) {
                markedPosition = position;
                if (markTracker != null) {
                    markTracker.recordMark(markedPosition);
                }
            }
        }
        
        @Override
        public void reset() {
            synchronized ($lock) {
                if (markTracker != null) {
                    markTracker.recordReset(position);
                }
                
                // A reset without any prior mark goes back to position 0, the initial
                // markedPosition.
                position = markedPosition;
                
            }
        }
        
        @Override
        public int available() {
            // Always 0, which gives callers no hint of how many bytes remain.
            return 0;
        }
        
        @Override
        public long skip(long n) {
            synchronized ($lock) {
                // Skip clamps n into 0..remaining and is not charged to the budget, e.g. with 10
                // left, n of 50 skips 10 and n of -5 skips 0.
                long k = data.length - position;
                if (n < k) {
                    k = n < 0 ?
                        0 :
                        n;
                }
                
                // k < Integer.MAX_VALUE
                position += k;
                
                return k;
            }
        }
        
        @Override
        public void close() {}
        
        /**
         * Grants come from the budget unless a tracker reports unstable; in that case len is
         * returned free of charge.
         */
        private int reserve(int len) {
            // check if marksupport is on
            if (markTracker == null) {
                // no - just request bytes
                return (int) throttle.consumeFromBudget(len);
            } else {
                // mark support is on
                if (markTracker.isStable()) {
                    // all seems fine, request bytes
                    return (int) throttle.consumeFromBudget(len);
                } else {
                    // do not request bytes as we might end up consuming
                    // from budget multiple times for one byte
                    return len;
                }
            }
        }
        
        /**
         * stable is false between a mark at a new position and a reset from beyond it. E.g. a mark
         * at 0 makes reads free, a reset at 100 makes the replay of those 100 bytes charged, and
         * marking again at 0 keeps reads charged.
         */
        private static final class MarkTracker {
            
            private int markPosition = -1;
            private boolean stable = true;
            
            MarkTracker() {}
            
            void recordMark(int markPos) {
                if (markPosition == -1 || markPosition != markPos) {
                    // a first mark or a mark at a new position:
                    // bytes read from here on may be read again after a reset
                    stable = false;
                }
                // save the new mark
                markPosition = markPos;
            }
            
            void recordReset(int pos) {
                // A reset at the mark itself leaves stable unchanged, since nothing was read after
                // the mark.
                if (markPosition != -1) {
                    // we have a mark
                    if (pos > markPosition) {
                        // the mark is before the current position
                        stable = true;
                    }
                }
            }
            
            boolean isStable() {
                return stable;
            }
        }
    }
    
    /**
     * Collects written bytes into a presized buffer, charging the budget for each byte first;
     * flush and close do nothing, so toByteArray still works after close.
     */
    private static final class ThrottledCollector extends CollectingOutputStream {
        
        private final ByteArrayOutputStream buffer;
        
        private final ThrottledStreams throttle;
        
        ThrottledCollector(ThrottledStreams throttle, Long expectedLength) {
            this.buffer = new PresizedByteArrayOutputStream(expectedLength);
            this.throttle = Objects.requireNonNull(throttle);
        }
        
        ThrottledCollector(ThrottledStreams throttle, long expectedLength) {
            this.buffer = new PresizedByteArrayOutputStream(expectedLength);
            this.throttle = Objects.requireNonNull(throttle);
        }
        
        @Override
        public byte[] toByteArray() {
            return buffer.toByteArray();
        }
        
        @Override
        public void write(final int b) {
            int result;
            do {
                result = (int) throttle.consumeFromBudget(1);
            } while (result < 1);
            
            buffer.write(b);
        }
        
        @Override
        public void write(final byte[] b) {
            write(b, 0, b.length);
        }
        
        @Override
        public void write(final byte[] b, int off, int len) {
            Objects.checkFromIndexSize(off, len, b.length);
            int offset = off;
            int left = len;
            
            while (left > 0) {
                // The grant may be smaller than left, e.g. 4096 from a token bucket for a
                // 10000-byte write, so the loop buffers each granted slice and asks again.
                int bytes = (int) throttle.consumeFromBudget(left);
                buffer.write(b, offset, bytes);
                left -= bytes;
                offset += bytes;
            }
        }
        
        @Override
        public void flush() {
            
        }
        
        @Override
        public void close() {
            // nothing to close
        }
    }
}
