package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.RehydrationState;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Upload, download, list and delete through the SMB node driver, against the samba share named by
 * ZALNETIA_TEST_SMB_HOST (host:port, see README), ZALNETIA_TEST_SMB_SHARE, ZALNETIA_TEST_SMB_USER
 * and ZALNETIA_TEST_SMB_PASSWORD.
 */
class SmbDriverTest {

    private static final String HOST = System.getenv("ZALNETIA_TEST_SMB_HOST");

    private static S3StorageConfig node() {
        var endpoint = new StorageEndpointConfig();
        endpoint.setType("SMB");
        endpoint.setEndpoint(HOST);
        endpoint.setDomain("");
        endpoint.setLocation(Objects.requireNonNullElse(System.getenv("ZALNETIA_TEST_SMB_SHARE"), "zshare"));
        endpoint.setRealBucket("nodes");
        endpoint.setAccessKey(Objects.requireNonNullElse(System.getenv("ZALNETIA_TEST_SMB_USER"), "zsmbtest"));
        endpoint.setSecretKey(Objects.requireNonNullElse(System.getenv("ZALNETIA_TEST_SMB_PASSWORD"), "smb-secret-1"));
        return new S3StorageConfig("smb-node", "smb", null, SmbCloudDriver.driverId, 0, 0, null, endpoint, null, true);
    }

    @Test
    void smbNodeStoresListsReadsAndDeletesObjects() throws Exception {
        Assumptions.assumeTrue(HOST != null, "ZALNETIA_TEST_SMB_HOST is not set");
        var driver = new SmbCloudDriver(id -> false);
        var config = node();
        byte[] content = "data of the smb node".getBytes(StandardCharsets.UTF_8);
        try {
            // as the volume data operations do: through a LockManager, with throttled streams
            var lock = new LockManager(driver);
            lock.storeMetadata(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1").withData(content)
                    .withRootPath("obj1-0").withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(), ByteCountListener.noOp())));
            assertArrayEquals(content, lock.getData(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1")
                    .withThrottledStreams(new ThrottledStreams(ThrottleControl.downloadBudget(), ByteCountListener.noOp()))));

            var listing = driver.getObjectInfo(new CloudClientBuilder(config).withContainer("volume1").withPrefix("obj"));
            assertEquals(List.of("obj1"), Arrays.stream(listing.entries()).map(ObjectEntry::name).toList());
            assertEquals(RehydrationState.COMPLETED, driver.getMetadata(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1")).getState());

            driver.deleteObject(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1"));
            // a missing file reads as null and deletes without error
            assertNull(driver.downloadBytes(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1")));
            driver.deleteObject(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1"));
            assertEquals(RehydrationState.NOT_EXIST, driver.getMetadata(new CloudClientBuilder(config).withContainer("volume1").withObjectName("obj1")).getState());
        } finally {
            driver.releaseResources();
        }
    }

    @Test
    void requestsOfOneNodeRunningTogetherKeepTheirShare() throws Exception {
        Assumptions.assumeTrue(HOST != null, "ZALNETIA_TEST_SMB_HOST is not set");
        // the filter accepts the configured node, as OnPremNodes::hasNode does
        var driver = new SmbCloudDriver(id -> true);
        var config = node();
        byte[] content = new byte[4 << 20];
        Arrays.fill(content, (byte) 7);
        var reading = new AtomicBoolean(true);
        try {
            driver.openUploadStream(new CloudClientBuilder(config).withContainer("volume2").withObjectName("big").withData(content)).run();
            // another request of the same node comes in while each read is under way
            var other = CompletableFuture.runAsync(() -> {
                while (reading.get()) {
                    try {
                        driver.downloadBytes(new CloudClientBuilder(config).withContainer("volume2").withObjectName("other"));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            try {
                for (int i = 0; i < 50; i++) {
                    assertArrayEquals(content, driver.downloadBytes(new CloudClientBuilder(config).withContainer("volume2").withObjectName("big")));
                }
            } finally {
                reading.set(false);
            }
            other.get();
            driver.deleteObject(new CloudClientBuilder(config).withContainer("volume2").withObjectName("big"));
        } finally {
            driver.releaseResources();
        }
    }
}
