/*
 * A Vert.x verticle that serves the S3 API over HTTP or HTTPS for one deployment. The volume name
 * comes from the deployment config, and the port comes either from the per-volume S3 service or
 * from the single configured S3 port. The server uses the PEM key and certificate from the
 * certificate store when SSL is on, and the router is built by S3Routes. The start promise
 * completes only once listen succeeds, so deployment fails if the port cannot be bound.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.CertificateStore;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.common.Loggers;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.ext.web.Router;

import java.nio.file.Path;
import java.util.Objects;

public class S3Server extends AbstractVerticle {
    /**
     * The server rejects request lines or header blocks larger than 16 KiB.
     */
    private static final int MAX_INITIAL_LINE_LENGTH = 16 * 1024;
    private static final int MAX_HEADER_SIZE = 16 * 1024;
    private final ZalnetiaSettings config;

    public S3Server(ZalnetiaSettings config) {
        this.config = Objects.requireNonNull(config);
    }

    // Called when verticle is deployed
    @Override
    public void start(Promise<Void> promise) {
        String volumeName = this.context.config().getString("volumeName");
        // In managed mode each volume has its own port from the S3 service; otherwise all
        // deployments use the one configured port.
        int port = config.isS3BucketManaged() ? config.getS3Service().getPort(volumeName) : config.getS3Port();

        HttpServer server;
        if (config.isS3SslEnabled()) {
            Path keyPath = CertificateStore.getPrivateKeyPath();
            Path certPath = CertificateStore.getPublicCertPath();

            server = vertx.createHttpServer(new HttpServerOptions()
                    .setPort(port)
                    .setKeyCertOptions(new PemKeyCertOptions()
                            .setKeyPath(keyPath.toString())
                            .setCertPath(certPath.toString()))
                    .setHandle100ContinueAutomatically(true)
                    .setMaxInitialLineLength(MAX_INITIAL_LINE_LENGTH)
                    .setMaxHeaderSize(MAX_HEADER_SIZE)
                    .setSsl(true));
        } else {
            // The plain HTTP options carry no port; it is supplied by the listen(port) call below.
            server = vertx.createHttpServer(new HttpServerOptions()
                    .setHandle100ContinueAutomatically(true)
                    .setMaxInitialLineLength(MAX_INITIAL_LINE_LENGTH)
                    .setMaxHeaderSize(MAX_HEADER_SIZE));
        }

        Router router = Router.router(vertx);
        S3Routes.registerRoutes(router, volumeName, this.context);

        // to capture exceptions thrown synchronously
        this.context.exceptionHandler((e) -> Loggers.systemLogger.error("S3 Runtime exception: {}", e));

        // The promise completes inside the listen callback, so deployment waits until the socket
        // is bound, and a bind failure such as a port in use is passed on as the failure cause.
        server.requestHandler(router).listen(port, result -> {
            if (result.succeeded()) {
                String message = "Starting web server on port {}";
                // The volume name is absent when the deployment config has none, and then the log
                // line omits it.
                if (volumeName != null) {
                    message += " for volume " + volumeName;
                }
                Loggers.systemLogger.info(message, port);
                promise.complete();
            } else {
                promise.fail(result.cause());
            }
        });
    }

    @Override
    public void stop(Promise<Void> stopPromise) {
        // Stopping only logs and completes the promise; nothing is closed here.
        Loggers.systemLogger.info("Shutting down S3 server");
        stopPromise.complete();
    }
}
