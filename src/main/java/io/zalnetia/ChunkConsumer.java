/*
 * Receives each block of body bytes together with the running offset of its first byte.
 */
package io.zalnetia;

@FunctionalInterface
public interface ChunkConsumer {
    void apply(byte[] chunk, long offset) throws Exception;
}
