package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.openapi.RouterBuilder;
import io.vertx.ext.web.openapi.RouterBuilderOptions;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The CLI's logout, stop, restart, lock and recover-abort post a JSON null body (StorageClient.post
 * with a null JsonObject): the routes of openAPI.yaml must hand it on to the service, not refuse it.
 */
class CliNullBodyRoutesTest {
    @Test
    void nullBodiesTheCliPostsReachTheirService() throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            for (String address : new String[] {"authApi.zalnetia", "cachesApi.zalnetia"}) {
                vertx.eventBus().<JsonObject>consumer(address,
                        msg -> msg.reply(new ServiceResponse().setStatusCode(200).setStatusMessage("OK").toJson()));
            }
            RouterBuilder builder = RouterBuilder.create(vertx, "openAPI.yaml")
                    .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
            builder.setOptions(new RouterBuilderOptions().setRequireSecurityHandlers(false));
            builder.mountServicesFromExtensions();
            Router root = Router.router(vertx);
            root.route("/api/*").subRouter(builder.createRouter());
            int port = vertx.createHttpServer().requestHandler(root).listen(0, "127.0.0.1")
                    .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS).actualPort();
            WebClient client = WebClient.create(vertx);
            for (String path : new String[] {"/api/logout", "/api/stop", "/api/restart", "/api/lock", "/api/caches/recover-abort"}) {
                int status = client.post(port, "127.0.0.1", path).sendJsonObject(null)
                        .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS).statusCode();
                assertEquals(200, status, path);
            }
        } finally {
            vertx.close();
        }
    }
}
