package io.zalnetia.objectStorage.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.BaseStorageConfig;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Idle storage workers take an operation submitted from outside (a lock, an upload) and run it. */
class ObjectStorageWorkerTest {

    @TempDir
    static Path home;

    @Test
    void idleWorkersRunASubmittedOperation() throws Exception {
        // the workers log their states
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var reporter = (AnalyticsReporter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AnalyticsReporter.class}, (proxy, method, args) -> null);
        var builder = new ObjectStorageBuilder(ObjectStorageBuilder.WorkerType.METADATA, 2, 2, reporter,
                new ConcurrentHashMap<>(), new CallbackExecutor(1));
        var ran = new CountDownLatch(1);
        try {
            builder.submitOperation(new StorageOperation(new DataUnit(ObjectRef.forMetadata("vol"), new BaseStorageConfig[4], null),
                    1, result -> {}, new OperationContext(), new CloudProxyManager(null)) {
                @Override
                public ObjectStorageOperationType getOperationType() {
                    return ObjectStorageOperationType.LOCK;
                }

                @Override
                protected void execute() {
                    ran.countDown();
                }

                @Override
                protected void executeOn(StorageResponse res, int executionIndex) {
                }
            });
            assertTrue(ran.await(10, TimeUnit.SECONDS), "no worker took the operation");
        } finally {
            builder.shutdown();
        }
    }
}
