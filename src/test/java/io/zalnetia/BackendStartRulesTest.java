package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.WriteStream;

import io.vertx.ext.web.openapi.RouterBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Rules of the backend's start and API: version offers, the legacy proxy, streamed downloads. */
class BackendStartRulesTest {
    static {
        // the install folder is then taken from the classes, not from a jar
        System.setProperty("zalnetia.junit_test", "true");
    }

    private static io.zalnetia.client.model.AppVersion offer(String version, String minReinstall) {
        var offer = new io.zalnetia.client.model.AppVersion();
        offer.setAppVersion(version);
        offer.setMinLinuxReinstallVersion(minReinstall);
        offer.setMinWindowsReinstallVersion(minReinstall);
        offer.setMinMacosReinstallVersion(minReinstall);
        return offer;
    }

    @Test
    void upgradeIsOfferedOnlyForNewerVersionsAndReinstallBelowTheMinimum() {
        String current = AppVersion.version;
        assertFalse(AppVersion.upgradeStatus(offer(current, null)).isUpgradeAvailable());
        assertFalse(AppVersion.upgradeStatus(offer("0.0.1", null)).isUpgradeAvailable());
        var newer = AppVersion.upgradeStatus(offer("999.0.0", current));
        assertTrue(newer.isUpgradeAvailable());
        assertFalse(newer.isReinstallRequired());
        assertTrue(AppVersion.upgradeStatus(offer("999.0.0", "998.0.0")).isReinstallRequired());
        assertFalse(AppVersion.upgradeStatus(offer("not a version", null)).isUpgradeAvailable());
    }

    @Test
    void everyDeployedInstanceListsTheSameEventBusClients() {
        // `peers` asks the one instance the session holds, while a console's socket lands on any
        assertSame(new BackendVerticle(null).getBridgeClients(), new BackendVerticle(null).getBridgeClients());
    }

    @Test
    void legacyProxyPropertiesPreferHttpsAndAreCleared() {
        System.setProperty("http.proxyHost", "http-proxy");
        System.setProperty("https.proxyHost", "https-proxy");
        System.setProperty("http.proxyPort", "3128");
        try {
            assertTrue(SystemProxyProperties.hasProxyProperties());
            assertEquals("https-proxy", SystemProxyProperties.get("proxyHost"));
            assertEquals("3128", SystemProxyProperties.get("proxyPort"));
            assertNull(SystemProxyProperties.get("proxyUser"));
        } finally {
            SystemProxyProperties.clear();
        }
        assertFalse(SystemProxyProperties.hasProxyProperties());
    }

    @Test
    void streamedBytesArriveInOrderAndReleaseStopsTheWriter() throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            Buffer received = Buffer.buffer();
            var ended = new CompletableFuture<Void>();
            var stream = vertx.<StreamingOutputStream>executeBlocking(() -> new StreamingOutputStream(vertx))
                    .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            stream.pipeTo(new CollectingStream(received)).onComplete(r -> ended.complete(null));
            byte[] data = new byte[200_000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            for (int offset = 0; offset < data.length; offset += 1000) {
                stream.write(data, offset, 1000);
            }
            stream.close();
            ended.get(10, TimeUnit.SECONDS);
            assertArrayEquals(data, received.getBytes());

            stream.release();
            assertThrows(IOException.class, () -> stream.write(1));
        } finally {
            vertx.close();
        }
    }

    /**
     * Every /api operation must reach a method of the service bound at its address, through that
     * service's proxy handler, or the request fails at run time.
     */
    @Test
    void everyRouteNamesAServiceMethodWithAProxyHandler() throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            RouterBuilder builder = RouterBuilder.create(vertx, "openAPI.yaml")
                    .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
            assertFalse(builder.operations().isEmpty());
            for (var operation : builder.operations()) {
                var bus = operation.getOperationModel().getJsonObject("x-vertx-event-bus");
                String address = bus.getString("address");
                String service = Character.toUpperCase(address.charAt(0)) + address.substring(1, address.indexOf('.'));
                Class<?> api = Class.forName("io.zalnetia.backend.service." + service);
                Class.forName(api.getName() + "VertxProxyHandler");
                String method = bus.getString("method");
                assertTrue(Arrays.stream(api.getMethods()).anyMatch(m -> m.getName().equals(method)),
                        operation.getOperationId() + " has no method in " + service);
            }
        } finally {
            vertx.close();
        }
    }

    /** A write stream that keeps what it gets. */
    private record CollectingStream(Buffer target) implements WriteStream<Buffer> {
        @Override
        public WriteStream<Buffer> exceptionHandler(io.vertx.core.Handler<Throwable> handler) {
            return this;
        }

        @Override
        public io.vertx.core.Future<Void> write(Buffer data) {
            target.appendBuffer(data);
            return io.vertx.core.Future.succeededFuture();
        }

        @Override
        public void write(Buffer data, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> handler) {
            target.appendBuffer(data);
            handler.handle(io.vertx.core.Future.succeededFuture());
        }

        @Override
        public void end(io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> handler) {
            handler.handle(io.vertx.core.Future.succeededFuture());
        }

        @Override
        public WriteStream<Buffer> setWriteQueueMaxSize(int maxSize) {
            return this;
        }

        @Override
        public boolean writeQueueFull() {
            return false;
        }

        @Override
        public WriteStream<Buffer> drainHandler(io.vertx.core.Handler<Void> handler) {
            return this;
        }
    }
}
