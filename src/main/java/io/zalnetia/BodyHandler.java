/*
 * A callback that consumes a response body and may throw a JSON decode error.
 */
package io.zalnetia;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.DecodeException;

@FunctionalInterface
public interface BodyHandler {
        void handle(final Buffer body) throws DecodeException;
    }
