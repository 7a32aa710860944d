/*
 * Defines the two-way mapping between Java values and the byte arrays stored in RocksDB, plus
 * static factories for common encodings. These cover raw bytes, strings in a charset (optionally
 * lowercased on write), JSON via Jackson for a class or a generic type reference, Instants, single
 * bytes and longs. Each factory returns an anonymous implementation, and several route serialise
 * and deserialise through local encode and decode helpers. The two JSON codecs each build their
 * own mapper from newObjectMapper. Values round-trip through a codec, except that the lowercasing
 * codecs do not keep the original case.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

/**
 * A Codec transforms an in-memory object to a binary represnetation we store
 * in RocksDB, and also deserialises binary data fetched from RocksDB.
 */
public interface Codec<T> {

    byte[] serialise(T value);

    T deserialise(byte[] value);

    /**
     * a codec for byte array
     */
    static Codec<byte[]> identity() {
        // Hands back the very array it is given in both directions, so caller and store see the
        // same array object rather than a copy.
        return new Codec<byte[]>() {

            public byte[] encode(byte[] value) {
                return value;
            }

            public byte[] decode(byte[] value) {
                return value;
            }

            public byte[] serialise(byte[] value) {
                return encode(value);
            }

            public byte[] deserialise(byte[] value) {
                return decode(value);
            }
        };
    }


    /**
     * a codec for UTF-8 strings
     */
    static Codec<String> utf8() {
        return ofCharset(StandardCharsets.UTF_8);
    }

    /**
     * codec for strings in the given charset
     */
    static Codec<String> ofCharset(final Charset charset) {
        Objects.requireNonNull(charset);
        // String.getBytes and new String with a Charset substitute the charset's replacement for
        // malformed or unmappable input instead of throwing.
        return new Codec<String>() {
            public byte[] encode(final String value) {
                return value.getBytes(charset);
            }

            public String decode(final byte[] bytes) {
                return new String(bytes, charset);
            }

            public byte[] serialise(String value) {
                return encode(value);
            }

            public String deserialise(byte[] value) {
                return decode(value);
            }
        };
    }

    /**
     * a codec for lowercase UTF-8 strings
     */
    static Codec<String> lowercaseUtf8() {
        return lowercaseCharset(StandardCharsets.UTF_8);
    }

    /**
     * codec for strings in the given charset that converts writes to lowercase
     */
    static Codec<String> lowercaseCharset(final Charset charset) {
        Objects.requireNonNull(charset);
        return new Codec<String>() {
            public byte[] encode(final String value) {
                // Locale.ROOT keeps the lowercasing independent of the default locale, so 'TITLE'
                // becomes 'title' everywhere rather than getting a dotless ı under a Turkish
                // locale; reads are not lowercased and return the bytes as written.
                return value.toLowerCase(Locale.ROOT).getBytes(charset);
            }

            public String decode(final byte[] bytes) {
                return new String(bytes, charset);
            }

            public byte[] serialise(String value) {
                return encode(value);
            }

            public String deserialise(byte[] value) {
                return decode(value);
            }
        };
    }

    /**
     * codec using JSON serialisation via Jackson
     */
    static <T> Codec<T> json(final Class<T> valueClass) {
        Objects.requireNonNull(valueClass);
        return new Codec<T>() {

            private final ObjectMapper mapper = newObjectMapper();

            @Override
            public byte[] serialise(final T value) {
                try {
                    // A null value is rejected with NullPointerException before Jackson sees it,
                    // and Jackson write failures are rethrown unchecked.
                    return mapper.writeValueAsBytes(Objects.requireNonNull(value));
                } catch (JsonProcessingException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public T deserialise(final byte[] bytes) {
                try {
                    // Properties in the stored JSON that the class does not declare are ignored
                    // rather than failing the read, because of the mapper settings.
                    return mapper.readValue(bytes, valueClass);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /**
     * codec using JSON serialisation via Jackson and preserving the generics of the
     * deserialised objects
     */
    static <T> Codec<T> jsonReference(final TypeReference<T> typeReference) {
        Objects.requireNonNull(typeReference);
        return new Codec<T>() {

            private final ObjectMapper mapper = newObjectMapper();

            @Override
            public byte[] serialise(final T value) {
                try {
                    return mapper.writeValueAsBytes(Objects.requireNonNull(value));
                } catch (JsonProcessingException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public T deserialise(final byte[] bytes) {
                try {
                    // The type reference keeps generic arguments, e.g. a List<Foo> is read back
                    // with Foo elements rather than generic maps.
                    return mapper.readValue(bytes, typeReference);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    static Codec<Instant> instant() {
        return new Codec<Instant>() {
            @Override
            public byte[] serialise(final Instant value) {
                // Fixed 12-byte layout of 8-byte epoch seconds followed by a 4-byte nanosecond
                // part, big-endian; e.g. Instant.ofEpochSecond(1, 500000000) is written as seconds
                // 1 then nanos 500000000.
                return ByteBuffer.allocate(12)
                        .order(ByteOrder.BIG_ENDIAN)
                        .putLong(value.getEpochSecond())
                        .putInt(value.getNano())
                        .array();
            }

            public Instant deserialise(final byte[] bytes) {
                final ByteBuffer buffer = ByteBuffer.wrap(bytes);
                buffer.order(ByteOrder.BIG_ENDIAN);
                // Reads only the first 12 bytes, and a shorter array throws
                // BufferUnderflowException.
                return Instant.ofEpochSecond(buffer.getLong(), buffer.getInt());
            }
        };
    }

    static Codec<Byte> singleByte() {
        return new Codec<Byte>() {
            public byte[] encode(Byte value) {
                // Unboxing the value means a null Byte throws NullPointerException.
                return new byte[]{value};
            }

            public Byte decode(byte[] bytes) {
                // Only the first byte is used, and an empty array throws
                // ArrayIndexOutOfBoundsException.
                return bytes[0];
            }

            public byte[] serialise(Byte value) {
                return encode(value);
            }

            public Byte deserialise(byte[] value) {
                return decode(value);
            }
        };
    }

    static Codec<Long> bigEndianLong() {
        return longWithOrder(ByteOrder.BIG_ENDIAN);
    }

    static Codec<Long> longWithOrder(final ByteOrder byteOrder) {
        Objects.requireNonNull(byteOrder);
        return new Codec<Long>() {
            public byte[] encode(final Long value) {
                // Always eight bytes; with big-endian order 1L becomes 00 00 00 00 00 00 00 01, so
                // non-negative longs sort numerically under unsigned byte-wise comparison.
                return ByteBuffer.allocate(Long.BYTES).order(byteOrder).putLong(value).array();
            }

            public Long decode(final byte[] bytes) {
                // Reads the first eight bytes, and a shorter array throws
                // BufferUnderflowException.
                return ByteBuffer.wrap(bytes).order(byteOrder).getLong();
            }

            public byte[] serialise(Long value) {
                return encode(value);
            }

            public Long deserialise(byte[] value) {
                return decode(value);
            }
        };
    }

    private static ObjectMapper newObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Stored JSON may carry fields the target class lacks, and those are skipped instead of
        // raising an error.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Allow string values of any length
        mapper.getFactory().setStreamReadConstraints(StreamReadConstraints.builder()
                .maxStringLength(Integer.MAX_VALUE)
                .build());
        return mapper;
    }

}
