package io.zalnetia;

import io.zalnetia.common.model.events.ServerEventType;
import io.vertx.core.json.JsonObject;

/**
 * A callback invoked when a server event is received over the WebSocket.
 */
@FunctionalInterface
public interface EventListener {
    void apply(final ServerEventType eventType, final JsonObject json);
}
