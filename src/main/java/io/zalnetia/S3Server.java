package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.general.FileSystemCore;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the local S3 API over a file system core: constructing it sets up the ObjectStore and
 * deploys the S3 server verticles, one group on the S3 port, or one group per volume on that
 * volume's port when buckets are managed per volume. stop undeploys them.
 */
public class S3Server {
    private static final long START_TIMEOUT_SECONDS = 30;

    private final Vertx vertx;

    public S3Server(ZalnetiaSettings settings, FileSystemCore core) throws UserFacingException {
        this.vertx = Vertx.vertx();
        ObjectStore.init(settings, core, vertx);

        List<JsonObject> configs = new ArrayList<>();
        if (settings.isS3BucketManaged()) {
            for (String volumeName : settings.getS3Service().getVolumeNames()) {
                configs.add(new JsonObject().put("volumeName", volumeName));
            }
        } else {
            configs.add(new JsonObject());
        }

        List<Future<String>> deployments = new ArrayList<>();
        for (JsonObject config : configs) {
            DeploymentOptions options = new DeploymentOptions()
                    .setConfig(config)
                    .setInstances(settings.getS3ServerInstances());
            deployments.add(vertx.deployVerticle(() -> new io.zalnetia.core.dataPlane.s3.S3Server(settings), options));
        }
        // Waits for the servers to listen, so a port already in use is reported to the caller.
        for (Future<String> deployment : deployments) {
            try {
                deployment.toCompletionStage().toCompletableFuture().get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                Loggers.systemLogger.error("Could not start the S3 server", e);
                stop();
                throw new UserFacingException(UserErrorType.IO_ERROR);
            }
        }
    }

    /** Returns once the servers are closed, so their ports are free for the next start. */
    public void stop() {
        ObjectStore.getInstance().shutdown();
        try {
            vertx.close().toCompletionStage().toCompletableFuture().get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Loggers.systemLogger.error("Could not stop the S3 server", e);
        }
    }
}
