/*
 * Callback that receives transmitted byte counts; noOp returns a listener that ignores them.
 */
package io.zalnetia;

@FunctionalInterface
public interface ByteCountListener {
    void reportTransmittedBytes(long bytesTransmitted);

    static ByteCountListener noOp() {
        return bytesTransmitted -> {};
    }
}
