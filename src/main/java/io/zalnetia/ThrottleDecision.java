/*
 * Immutable pair of a limited flag and a byte count; limitedBytes and unlimitedBytes each return
 * the count only on their side of the flag and 0L otherwise.
 */
package io.zalnetia;

public final class ThrottleDecision {
    
    private final boolean limited;
    private final long bytes;
    
    public ThrottleDecision(boolean limited, long bytes) {
        this.limited = limited;
        this.bytes = bytes;
    }
    
    public boolean isLimited() {
        return limited;
    }
    
    public long limitedBytes() {
        if (!limited) {
            return 0L;
        }
        return bytes;
    }
    
    public long unlimitedBytes() {
        if (limited) {
            return 0L;
        }
        return bytes;
    }
}
