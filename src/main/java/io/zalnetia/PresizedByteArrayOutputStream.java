/*
 * Byte array output stream whose initial capacity comes from an expected length. It falls back to
 * 32 bytes when that length is null, negative or above Integer.MAX_VALUE, so a correct guess
 * avoids both buffer growth and the final copy.
 */
package io.zalnetia;

import java.io.ByteArrayOutputStream;

public class PresizedByteArrayOutputStream extends ByteArrayOutputStream {
    
    public PresizedByteArrayOutputStream(Long expectedLength) {
        this(capacityFor(expectedLength));
    }
    
    public PresizedByteArrayOutputStream(long expectedLength) {
        this(capacityFor(expectedLength));
    }
    
    public PresizedByteArrayOutputStream(int size) {
        super(size);
    }
    
    private static int capacityFor(Long l) {
        if (l != null) {
            return capacityFor(l.longValue());
        }
        return 32; 
    }
    
    private static int capacityFor(long l) {
        if (l < 0 || l > Integer.MAX_VALUE) {
            // use the default buffer size for negative or too large sizes
            return 32;
        }        
        return (int) l;
    }
 
    @Override
    public synchronized byte[] toByteArray() {
        // An exactly full buffer is handed back itself instead of copied, e.g. capacity 1000 with
        // 1000 bytes written.
        if (buf.length == count) {
            return buf;
        }
        return super.toByteArray();
    }
    
    
}
