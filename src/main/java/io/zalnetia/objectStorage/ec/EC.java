/*
 * Defines the encoder contract: encode turns a byte array and a Configuration into an
 * EncodingResult of Blocks, and decode rebuilds bytes from Blocks. Each Block pairs serializable
 * BlockParameters with BlockBytes. Here the bytes are backed by a plain array, a zero-padded view
 * of an array range, or a window onto a PooledBytes. Version picks the adaptor through getInstance
 * and is stored as a one-byte tag.
 */
package io.zalnetia.objectStorage.ec;

import io.zalnetia.objectStorage.ec.util.BytesWrapper;
import io.zalnetia.objectStorage.ec.util.PooledBytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public sealed interface EC permits ECAdaptors.JerasureAdaptor, ECAdaptors.CauchyAdaptor {

    String RECOVERY_DATA_POOL_MAX_BYTES_CAPACITY_PROPERTY = "zalnetia.ec_recovery_data_pool_max_bytes_capacity";

    /**
     * 16777216 = 16 × 1024 × 1024 bytes, i.e. 16 MiB; this is the default for the property named
     * above.
     */
    int DEFAULT_RECOVERY_DATA_POOL_MAX_BYTES_CAPACITY = 16777216;

    record Configuration(int k, int m){}

    EncodingResult encode(byte[] rawData, Configuration config) throws UnsuccessfulEncodeException;

    byte[] decode(List<Block> blocksIn) throws UnsuccessfulDecodeException;

    byte[] decode(Block[] blocksIn) throws UnsuccessfulDecodeException;

    Version getVersion();

    BlockParameters createDummyParameters();

    BlockParameters deserializeParameters(ObjectInput in) throws IOException;

    boolean isUsingPooledData();

    /**
     * Return the EC adaptor instance for the version
     */
    static EC getInstance(EC.Version version) {
        // The switch has no default branch, so a new Version constant fails to compile until it is
        // mapped here; the two jerasure versions map to separate instances of one adaptor class.
        return switch (version) {
            case JERASURE_V0 -> ECAdaptors.JerasureAdaptor.INSTANCE_V0;
            case JERASURE_V1 -> ECAdaptors.JerasureAdaptor.INSTANCE_V1;
            case CAUCHY -> ECAdaptors.CauchyAdaptor.INSTANCE;
        };
    }

    /**
     * Tags and text values must be unique: toUnmodifiableMap throws IllegalStateException on a
     * duplicate key, which would fail class initialization.
     */
    enum Version {
        JERASURE_V0(0, "jerasure-v0"),
        JERASURE_V1(1, "jerasure-v1"),
        CAUCHY(2, "cauchy"),

        ;

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeByte(this.tag);
        }

        /**
         * A tag that no constant owns raises IOException instead of yielding null.
         */
        public static Version readFrom(ObjectInput in) throws IOException {
            byte versionTag = in.readByte();
            Version version = versionByTag.get(versionTag);
            if (version != null) return version;
            throw new IOException("Unknown erasure-codes version tag %d".formatted(versionTag));
        }

        /**
         * An enum's static fields are set only after all of its constants are built, so the
         * constructor must not read these maps.
         */
        private static final Map<Byte, Version> versionByTag = Stream.of(Version.values())
                .collect(Collectors.toUnmodifiableMap(version -> version.tag, version -> version));


        private static final Map<String, Version> versionByText = Stream.of(Version.values())
                .collect(Collectors.toUnmodifiableMap(version -> version.textValue, version -> version));

        /**
         * Tags are compared as unsigned bytes, so a tag above 127, which is stored as a negative
         * byte, still ranks high; with tags 0, 1 and 2 the latest is CAUCHY.
         */
        private static final Version latest = Stream.of(Version.values())
                .max(Comparator.comparingInt(version -> Byte.toUnsignedInt(version.tag)))
                .orElseThrow();

        private final byte tag;

        private final String textValue;

        Version(int tag, String textValue) {
            // Only the low eight bits are kept: 2 stays 2, but 256 would become 0 and collide with
            // JERASURE_V0.
            this.tag = (byte) tag;
            this.textValue = Objects.requireNonNull(textValue);
        }

        public static Version latest() {
            return latest;
        }

        @Override
        public String toString() {
            return textValue;
        }

        /**
         * Inverse of toString, e.g. "jerasure-v1" gives JERASURE_V1; any other text throws, so
         * callers can check isValidString first.
         */
        public static Version ofString(String text) {
            Version version = versionByText.get(text);
            if (version != null) return version;
            throw new IllegalArgumentException("Unknown EC version from string value");
        }

        public static boolean isValidString(String text) {
            return versionByText.containsKey(text);
        }
    }

    /**
     * Serializable parameters of an encoded block
     */
    interface BlockParameters {

        Configuration configuration();

        Version version();

        boolean hasConfiguration(int k, int m);

        default boolean hasConfiguration(Configuration configuration) {
            return hasConfiguration(configuration.k(), configuration.m());
        }

        void writeExternal(ObjectOutput out) throws IOException;
    }

    /**
     * Iteration yields read-only buffers that, taken in order, cover the length() bytes. Each
     * writeExternal below writes the raw bytes with no length prefix, so a reader needs the length
     * from elsewhere.
     */
    interface BlockBytes extends Iterable<ByteBuffer> {
        int length();

        byte[] toByteArray();

        BytesWrapper toReadOnlyBytes();

        InputStream asInputStream();

        void writeExternal(ObjectOutput out) throws IOException;
    }

    /**
     * Encoding result; its blocks are no longer available once it is closed,
     * and the close listeners run only on the first close
     */
    final class EncodingResult implements AutoCloseable {

        private final List<Block> blocks;

        /**
         * Synchronized so that onClose can be called from any thread; a listener added after the
         * first close is stored but never run.
         */
        private final List<Runnable> closeListeners;

        private final AtomicBoolean closed;

        public EncodingResult(List<Block> blocks) {
            this.blocks = Objects.requireNonNull(blocks);
            this.closeListeners = Collections.synchronizedList(new ArrayList<>());
            this.closed = new AtomicBoolean(false);
        }

        public List<Block> blocks() throws UnsupportedOperationException {
            if (closed.get()) {
                throw new UnsupportedOperationException("EncodingResult is closed");
            }
            return blocks;
        }

        public EncodingResult onClose(Runnable closeListener) {
            closeListeners.add(closeListener);
            return this;
        }

        @Override
        public void close() {
            // getAndSet lets exactly one of several concurrent closers run the listeners, in
            // registration order. If one listener throws, the rest are skipped for good, because
            // the flag is already set.
            if (!closed.getAndSet(true)) {
                closeListeners.forEach(Runnable::run);
            }
        }
    }

    record Block(BlockParameters parameters, BlockBytes bytes) {
        public Block {
            Objects.requireNonNull(bytes);
            Objects.requireNonNull(parameters);
        }

        /**
         * SimpleBytes keeps the array reference, so later writes to rawData show through the
         * block.
         */
        public Block(BlockParameters parameters, byte[] rawData) {
            this(parameters, new EC.SimpleBytes(rawData));
        }
    }

    /**
     * Shares the given array; only toByteArray hands out a copy, while the stream, buffer and
     * write paths read the original array.
     */
    final class SimpleBytes implements BlockBytes {

        private final byte[] array;

        public SimpleBytes(byte[] array) {
            this.array = Objects.requireNonNull(array);
        }

        @Override
        public int length() {
            return array.length;
        }

        @Override
        public byte[] toByteArray() {
            return array.clone();
        }

        @Override
        public BytesWrapper toReadOnlyBytes() {
            return BytesWrapper.of(array);
        }

        @Override
        public InputStream asInputStream() {
            return new ByteArrayInputStream(array);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.write(array);
        }

        @Override
        public Iterator<ByteBuffer> iterator() {
            return Stream.of(ByteBuffer.wrap(array).asReadOnlyBuffer()).iterator();
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(array);
        }

        /**
         * Compares by content, so SimpleBytes over different arrays holding equal bytes are equal,
         * but a SimpleBytes never equals another BlockBytes type.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof SimpleBytes simpleBytes && Arrays.equals(array, simpleBytes.array);
        }
    }

    /**
     * Presents length bytes starting at offset in array, zero-filled wherever the array runs out;
     * the array is shared, and only the zero tail is allocated.
     */
    final class ZeroPaddedBytes implements BlockBytes {

        private final byte[] array;
        private final int offset;

        private final int dataSize;

        private final byte[] padding;

        public static ZeroPaddedBytes of(byte[] array) {
            return new ZeroPaddedBytes(array, 0, array.length);
        }

        public static ZeroPaddedBytes of(byte[] array, int offset, int length) {
            return new ZeroPaddedBytes(array, offset, length);
        }

        private ZeroPaddedBytes(byte[] array, int offset, int length) {
            if (offset < 0) throw new IllegalArgumentException("negative offset");
            if (length < 0) throw new IllegalArgumentException("negative padded length");
            this.array = array;
            this.offset = offset;
            // Counts the real bytes within range. For an array of length 10, offset 6 and length 8
            // this gives min(8, 4) = 4 real bytes and 4 zeros. An offset past the end gives 0 real
            // bytes and all padding, so length() always equals the requested length.
            this.dataSize = array.length >= offset ? Math.min(length, array.length - offset) : 0;
            this.padding = new byte[length - dataSize];
        }

        @Override
        public int length() {
            return dataSize + padding.length;
        }

        @Override
        public byte[] toByteArray() {
            // The new array starts as all zeros, so copying the real bytes also produces the
            // padding.
            byte[] tmp = new byte[length()];
            if (dataSize > 0) System.arraycopy(array, offset, tmp, 0, dataSize);
            return tmp;
        }

        @Override
        public BytesWrapper toReadOnlyBytes() {
            // Without padding the original array range is handed over; otherwise a padded copy is
            // built.
            if (padding.length == 0) {
                return BytesWrapper.of(array, offset, dataSize);
            }
            return BytesWrapper.of(toByteArray());
        }

        @Override
        public InputStream asInputStream() {
            // Either part is left out when empty; with neither present, the SequenceInputStream is
            // simply at end of stream.
            List<InputStream> list = new ArrayList<>(2);
            if (dataSize > 0) list.add(new ByteArrayInputStream(array, offset, dataSize));
            if (padding.length > 0) list.add(new ByteArrayInputStream(padding));
            return new SequenceInputStream(Collections.enumeration(list));
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            if (dataSize > 0) out.write(array, offset, dataSize);
            if (padding.length > 0) out.write(padding);
        }

        @Override
        public Iterator<ByteBuffer> iterator() {
            Stream.Builder<ByteBuffer> builder = Stream.builder();
            if (dataSize > 0) builder.add(ByteBuffer.wrap(array, offset, dataSize).asReadOnlyBuffer());
            if (padding.length > 0) builder.add(ByteBuffer.wrap(padding).asReadOnlyBuffer());
            return builder.build().iterator();
        }

        @Override
        public int hashCode() {
            // Equal objects share dataSize, bytes and padding length, so this mix of the two
            // content hashes agrees with equals.
            int hash = 0;
            if (dataSize > 0) hash += ByteBuffer.wrap(array, offset, dataSize).hashCode();
            if (padding.length > 0) hash = 31 * hash + Arrays.hashCode(padding);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // The backing arrays and offsets may differ; a SimpleBytes with identical content is
            // never equal.
            return obj instanceof EC.ZeroPaddedBytes zeroPaddedBytes
                    && (equalsByData(zeroPaddedBytes) && this.padding.length == zeroPaddedBytes.padding.length);
        }

        private boolean equalsByData(EC.ZeroPaddedBytes that) {
            if (this.dataSize != that.dataSize) {
                return false;
            }
            // This early return is needed because, with empty data, the offset may lie past the
            // array end, a range that Arrays.equals would reject.
            if (this.dataSize == 0) return true;
            return Arrays.equals(this.array, this.offset, this.offset + this.dataSize,
                    that.array, that.offset, that.offset + that.dataSize
            );
        }
    }

    /**
     * Views size bytes of a PooledBytes starting at offset, an absolute index into bytes.array()
     * rather than one relative to bytes.offset(); each method calls bytes.array() anew.
     */
    final class PooledBytesAdaptor implements EC.BlockBytes {

        private final PooledBytes bytes;

        private final int offset;

        private final int size;

        public static PooledBytesAdaptor of(PooledBytes bytes, int offset, int size) {
            return new PooledBytesAdaptor(bytes, offset, size);
        }

        private PooledBytesAdaptor(PooledBytes bytes, int offset, int size) {
            // Written as a subtraction so that offset + size cannot overflow. For example, a
            // pooled region at offset 100 with size 50 allows offset 120 with size up to 30, and
            // rejects any offset past 150 even with size 0.
            if (offset < bytes.offset()
                    || size < 0 || size > bytes.offset() + bytes.size() - offset
            ) {
                throw new IndexOutOfBoundsException(
                        String.format("expected: bytes.offset(%d) <= offset(%d) <= offset + size(%d) <= bytes.offset + bytes.size(%d)",
                                bytes.offset(), offset, size, bytes.size()
                        )
                );
            }
            this.bytes = bytes;
            this.offset = offset;
            this.size = size;
        }

        @Override
        public int length() {
            return this.size;
        }

        @Override
        public byte[] toByteArray() {
            return Arrays.copyOfRange(bytes.array(), offset, offset + size);
        }

        @Override
        public BytesWrapper toReadOnlyBytes() {
            return BytesWrapper.of(bytes.array(), offset, size);
        }

        @Override
        public InputStream asInputStream() {
            return new ByteArrayInputStream(bytes.array(), offset, size);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.write(bytes.array(), offset, size);
        }

        @Override
        public Iterator<ByteBuffer> iterator() {
            // access the pooled array once before the lazily evaluated stream
            bytes.array();
            // generate with limit(1) yields exactly one buffer, built on the first next() from
            // whatever bytes.array() returns at that moment.
            return Stream.generate(() -> ByteBuffer.wrap(bytes.array(), offset, size).asReadOnlyBuffer())
                    .limit(1).iterator();
        }
    }
}
