package io.zalnetia.tray.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Payloads travel as JSON, read and written by Jackson through the replies' own annotations.
 */
public final class TrayIconSerializer {
    private static final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private TrayIconSerializer() {
    }

    public static ByteBuf newBuffer() {
        return Unpooled.buffer();
    }

    public static void write(ByteBuf buf, Object value) {
        try (var out = new ByteBufOutputStream(buf)) {
            mapper.writeValue((OutputStream) out, value);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static <T> T read(ByteBuf buf, Class<T> type) {
        try (var in = new ByteBufInputStream(buf)) {
            return mapper.readValue((InputStream) in, type);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
