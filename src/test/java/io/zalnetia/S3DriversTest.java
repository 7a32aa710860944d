package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.credentials.BucketEndpointSettings;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Upload, download, list and delete through the S3-compatible drivers, against the S3 server named
 * by ZALNETIA_TEST_S3_ENDPOINT (S3Proxy on loopback, see README), with the key pair in
 * ZALNETIA_TEST_S3_IDENTITY and ZALNETIA_TEST_S3_CREDENTIAL.
 */
class S3DriversTest {

    private static final String ENDPOINT = System.getenv("ZALNETIA_TEST_S3_ENDPOINT");
    private static final String IDENTITY = Objects.requireNonNullElse(System.getenv("ZALNETIA_TEST_S3_IDENTITY"), "local-identity");
    private static final String CREDENTIAL = Objects.requireNonNullElse(System.getenv("ZALNETIA_TEST_S3_CREDENTIAL"), "local-credential");
    private static final String BUCKET = "drivers-test";

    @BeforeAll
    static void createBucket() {
        Assumptions.assumeTrue(ENDPOINT != null, "ZALNETIA_TEST_S3_ENDPOINT is not set");
        try (var s3 = S3Client.builder().endpointOverride(URI.create(ENDPOINT)).forcePathStyle(true).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(IDENTITY, CREDENTIAL))).build()) {
            if (s3.listBuckets().buckets().stream().noneMatch(b -> b.name().equals(BUCKET))) {
                s3.createBucket(b -> b.bucket(BUCKET));
            }
        }
    }

    private static StorageConfig node(String driverId, String secretKey) {
        var settings = new BucketEndpointSettings();
        settings.setBucketName(BUCKET);
        settings.setEndpoint(ENDPOINT);
        // each cloud names its storage classes its own way
        settings.setStorageClass(driverId.equals(DriverId.SCALEWAY.asString()) ? "ONEZONE_IA"
                : driverId.equals(DriverId.ORACLE.asString()) ? "Standard" : "STANDARD");
        if (driverId.equals(DriverId.BACKBLAZE.asString()) || driverId.equals(DriverId.IDRIVE.asString())) {
            return new TokenBasedStorageConfig("node-" + driverId, "volume-" + driverId, null, driverId, 0, 0, false, settings, IDENTITY, secretKey);
        }
        return new StorageConfig("node-" + driverId, "volume-" + driverId, null, driverId, 0, 0, false, settings, IDENTITY, secretKey);
    }

    @Test
    void eachDriverStoresListsReadsAndDeletesObjects() throws Exception {
        var proxies = new CloudProxyManager(ProxySettings.defaults());
        List<CloudDriver> drivers = List.of(new MinioDriver(proxies), new AwsStorageClassResolver(proxies), new WasabiCloudProxy(proxies),
                new BackblazeDriver(proxies), new IDriveDriver(proxies), new ScalewayCloudDriver(proxies), new ZadaraCloudProxy(proxies),
                new OracleDriver(proxies), new IonosDriver(proxies), new SeagateCloudDriver(proxies),
                new PeasoupDriver(proxies), new ImpossibleDriver(proxies));
        for (CloudDriver driver : drivers) {
            var config = node(driver.getDriverId(), CREDENTIAL);
            byte[] content = ("data of " + driver.getDriverId()).getBytes(StandardCharsets.UTF_8);

            // as the volume data operations do: through a LockManager, with throttled streams
            var lock = new LockManager(driver);
            lock.storeMetadata(new CloudClientBuilder(config).withContainer(config.getName()).withObjectName("obj1").withData(content)
                    .withRootPath("obj1-0").withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(), ByteCountListener.noOp())));
            assertArrayEquals(content, lock.getData(new CloudClientBuilder(config).withContainer(config.getName()).withObjectName("obj1")
                    .withThrottledStreams(new ThrottledStreams(ThrottleControl.downloadBudget(), ByteCountListener.noOp()))), driver.getDriverId());

            var listing = driver.getObjectInfo(new CloudClientBuilder(config).withContainer(config.getName()).withPrefix("obj"));
            assertEquals(List.of("obj1"), Arrays.stream(listing.entries()).map(ObjectEntry::name).toList(), driver.getDriverId());
            assertEquals(RehydrationState.NOT_EXIST, driver.getMetadata(new CloudClientBuilder(config).withContainer(config.getName()).withObjectName("obj1")).getState());

            driver.deleteObject(new CloudClientBuilder(config).withContainer(config.getName()).withObjectName("obj1"));
            assertNull(driver.downloadBytes(new CloudClientBuilder(config).withContainer(config.getName()).withObjectName("obj1")), driver.getDriverId());
            // deleting again is not an error
            driver.deleteObject(new CloudClientBuilder(config).withContainer(config.getName()).withObjectName("obj1"));
        }
    }

    @Test
    void wrongKeyIsReportedAsInvalidCredentials() {
        var driver = new MinioDriver(new CloudProxyManager(ProxySettings.defaults()));
        var config = node(DriverId.MINIO.asString(), "wrong-credential");
        var e = assertThrows(StorageCloudException.class, () -> driver.downloadBytes(new CloudClientBuilder(config).withContainer("v").withObjectName("x")));
        assertEquals(StorageCloudExceptionType.INVALID_CREDENTIALS, e.getExceptionType());
    }
}
