package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.credentials.AzureClientSecretCredentials;
import io.zalnetia.objectStorage.credentials.AzureCredentials;
import io.zalnetia.objectStorage.credentials.BucketNameSettings;
import io.zalnetia.objectStorage.credentials.EndpointSettings;
import io.zalnetia.objectStorage.credentials.GoogleCredentials;
import io.zalnetia.objectStorage.credentials.GoogleServiceAccountKey;
import io.zalnetia.objectStorage.credentials.IbmCredentials;
import io.zalnetia.objectStorage.credentials.IbmServiceCredentials;
import io.zalnetia.objectStorage.credentials.Location;
import io.zalnetia.objectStorage.credentials.OvhCredentialsEntry;
import io.zalnetia.objectStorage.credentials.TencentCredentials;
import io.zalnetia.objectStorage.exceptions.AccessDeniedException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import stubs.platform.AzureAdStandIn;
import stubs.platform.GcsStandIn;
import stubs.platform.IamStandIn;
import stubs.platform.SwiftStandIn;

/**
 * Upload, list, download and delete through the drivers of the clouds that are not plain S3: IBM COS
 * (its SDK, with tokens from the IAM stand-in) and Tencent COS against the S3Proxy named by
 * ZALNETIA_TEST_S3_OPEN_ENDPOINT (one that takes any signature, see .ci/test-servers), OVH against
 * the Swift stand-in, Azure against Azurite, and Google (its JSON API and deleter) against the
 * storage stand-in.
 */
class CloudDriversTest {

    private static final String OPEN_ENDPOINT = System.getenv("ZALNETIA_TEST_S3_OPEN_ENDPOINT");

    private static Location location(String id) {
        var location = new Location();
        location.setLocationId(id);
        return location;
    }

    private static void createBucket(String name) throws Exception {
        try (var http = HttpClient.newHttpClient()) {
            http.send(HttpRequest.newBuilder(URI.create(OPEN_ENDPOINT + "/" + name)).PUT(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
    }

    /**
     * Puts "obj1" and reads it back as the volume data operations do (through a LockManager, with
     * throttled streams), lists it by the prefix "obj", deletes it and finds it gone.
     */
    private static void roundTrip(AbstractCloudClient driver, Function<String, CloudClientBuilder> request) throws Exception {
        byte[] content = ("data of " + driver.getProviderName()).repeat(40_000).getBytes(StandardCharsets.UTF_8);
        var lock = new LockManager(driver);
        lock.storeMetadata(request.apply("obj1").withData(content).withRootPath("obj1-0")
                .withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(), ByteCountListener.noOp())));
        var listing = driver.getObjectInfo(request.apply(null).withPrefix("obj"));
        assertEquals(List.of("obj1"), Arrays.stream(listing.entries()).map(ObjectEntry::name).toList(), driver.getProviderName());
        assertArrayEquals(content, lock.getData(request.apply("obj1")
                .withThrottledStreams(new ThrottledStreams(ThrottleControl.downloadBudget(), ByteCountListener.noOp()))), driver.getProviderName());
        lock.deleteData(request.apply("obj1"));
        assertNull(driver.downloadBytes(request.apply("obj1")), driver.getProviderName());
    }

    @Test
    void ibmCosThroughItsSdkWithIamTokens() throws Exception {
        Assumptions.assumeTrue(OPEN_ENDPOINT != null, "ZALNETIA_TEST_S3_OPEN_ENDPOINT is not set");
        createBucket("zalnetia-ibm");
        var driver = new IbmObjectStorageDriver(new CloudProxyManager(ProxySettings.defaults()));
        try (var iam = IamStandIn.start(Set.of("ibm-api-key")); AutoCloseable closer = driver::close) {
            var settings = new IbmCredentials();
            settings.setEndpoint(OPEN_ENDPOINT);
            settings.setIamEndpoint(iam.tokenUrl());
            settings.setLocation(location("us-south"));
            var login = new IbmServiceCredentials();
            login.setApiKey("ibm-api-key");
            login.setServiceIdName("service-instance");
            var node = new TokenStorageConfig("node-ibm", "volume-ibm", null, DriverId.IBM.asString(), 0, 0, false, settings, login);
            // IBM names the bucket in the secret key
            roundTrip(driver, name -> new CloudClientBuilder(node).withContainer("zalnetia-ibm").withObjectName(name));

            // an API key that IAM does not know is refused (another region, so a new client is built)
            login.setApiKey("unknown-key");
            settings.setLocation(location("eu-de"));
            var refused = new TokenStorageConfig("node-ibm2", "volume-ibm", null, DriverId.IBM.asString(), 0, 0, false, settings, login);
            assertThrows(AccessDeniedException.class, () -> driver.downloadBytes(new CloudClientBuilder(refused).withContainer("zalnetia-ibm").withObjectName("obj1")));
        }
    }

    /** Two IBM nodes of one region with different API keys: each one signs in with its own key. */
    @Test
    void ibmNodesOfOneRegionUseTheirOwnApiKeys() throws Exception {
        Assumptions.assumeTrue(OPEN_ENDPOINT != null, "ZALNETIA_TEST_S3_OPEN_ENDPOINT is not set");
        createBucket("zalnetia-ibm");
        var driver = new IbmObjectStorageDriver(new CloudProxyManager(ProxySettings.defaults()));
        try (var iam = IamStandIn.start(Set.of("ibm-api-key")); AutoCloseable closer = driver::close) {
            var settings = new IbmCredentials();
            settings.setEndpoint(OPEN_ENDPOINT);
            settings.setIamEndpoint(iam.tokenUrl());
            settings.setLocation(location("us-south"));
            var login = new IbmServiceCredentials();
            login.setApiKey("ibm-api-key");
            login.setServiceIdName("service-instance");
            var node = new TokenStorageConfig("node-ibm", "volume-ibm", null, DriverId.IBM.asString(), 0, 0, false, settings, login);
            assertNull(driver.downloadBytes(new CloudClientBuilder(node).withContainer("zalnetia-ibm").withObjectName("missing")));

            var otherLogin = new IbmServiceCredentials();
            otherLogin.setApiKey("unknown-key");
            otherLogin.setServiceIdName("service-instance");
            var other = new TokenStorageConfig("node-ibm2", "volume-ibm", null, DriverId.IBM.asString(), 0, 0, false, settings, otherLogin);
            assertThrows(AccessDeniedException.class, () -> driver.downloadBytes(new CloudClientBuilder(other).withContainer("zalnetia-ibm").withObjectName("missing")));
        }
    }

    @Test
    void tencentCosThroughItsSdk() throws Exception {
        Assumptions.assumeTrue(OPEN_ENDPOINT != null, "ZALNETIA_TEST_S3_OPEN_ENDPOINT is not set");
        createBucket("zalnetia-1250000000");
        var endpoint = URI.create(OPEN_ENDPOINT);
        // bucket host names are not in DNS here; the proxy setting takes them to the server
        var proxy = new ProxySettings(endpoint.getHost(), endpoint.getPort(), null, null);
        var driver = new TencentCloudDriver(new CloudProxyManager(proxy));
        try (AutoCloseable closer = driver::close) {
            var settings = new BucketNameSettings();
            settings.setBucketName("zalnetia-1250000000");
            settings.setEndpoint(OPEN_ENDPOINT);
            settings.setStorageClass("STANDARD");
            settings.setLocation(location("ap-guangzhou"));
            var login = new TencentCredentials();
            login.setSecretId("tencent-id");
            login.setSecretKey("tencent-key");
            var node = new SecretStorageConfig("node-cos", "volume-cos", null, DriverId.TENCENT.asString(), 0, 0, false, settings, login);
            roundTrip(driver, name -> new CloudClientBuilder(node).withContainer("volume-cos").withObjectName(name));
        }
    }

    @Test
    void tencentCosHandsTheCheckedNamesUnderASecretKeyOtherThanTheNodeName() throws Exception {
        Assumptions.assumeTrue(OPEN_ENDPOINT != null, "ZALNETIA_TEST_S3_OPEN_ENDPOINT is not set");
        createBucket("zalnetia-1250000000");
        var endpoint = URI.create(OPEN_ENDPOINT);
        var driver = new TencentCloudDriver(new CloudProxyManager(new ProxySettings(endpoint.getHost(), endpoint.getPort(), null, null)));
        try (AutoCloseable closer = driver::close) {
            var settings = new BucketNameSettings();
            settings.setBucketName("zalnetia-1250000000");
            settings.setEndpoint(OPEN_ENDPOINT);
            settings.setStorageClass("STANDARD");
            settings.setLocation(location("ap-guangzhou"));
            var login = new TencentCredentials();
            login.setSecretId("tencent-id");
            login.setSecretKey("tencent-key");
            var node = new SecretStorageConfig("node-cos", "volume-cos", null, DriverId.TENCENT.asString(), 0, 0, false, settings, login);
            // a node's data may sit under a secret key other than its name (the region2 key)
            Function<String, CloudClientBuilder> request = name -> new CloudClientBuilder(node).withContainer("cos-moved").withObjectName(name);
            var lock = new LockManager(driver);
            lock.storeMetadata(request.apply("obj2").withData(new byte[]{1, 2, 3}).withRootPath("obj2-0")
                    .withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(), ByteCountListener.noOp())));
            var names = new ArrayList<String>();
            assertTrue(lock.checkCondition(request.apply(null).withPrefix("obj"), (name, size, storageClass) -> names.add(name)));
            assertEquals(List.of("obj2"), names);
            lock.deleteData(request.apply("obj2"));
        }
    }

    @Test
    void ovhThroughSwift() throws Exception {
        var driver = new OvhStorageDriver(new CloudProxyManager(ProxySettings.defaults()));
        try (var swift = SwiftStandIn.start(Map.of("ovh-user", "ovh-password"), "volume-ovh"); AutoCloseable closer = driver::close) {
            var settings = new EndpointSettings();
            settings.setEndpoint(swift.storageUrl());
            settings.setAuthEndpoint(swift.authUrl());
            settings.setStorageClass("STANDARD");
            var login = new OvhCredentialsEntry();
            login.setBucketId("volume-ovh");
            login.setUsername("ovh-user");
            login.setPassword("ovh-password");
            var node = new MappedCredentialsStorageConfig("node-ovh", "volume-ovh", null, DriverId.OVH.asString(), 0, 0, false, settings,
                    Map.of("volume-ovh", login));
            // OVH names the container in the secret key
            roundTrip(driver, name -> new CloudClientBuilder(node).withContainer("volume-ovh").withObjectName(name));
        }
    }

    @Test
    void ovhReportsAWrongPasswordAsInvalidCredentials() throws Exception {
        var driver = new OvhStorageDriver(new CloudProxyManager(ProxySettings.defaults()));
        try (var swift = SwiftStandIn.start(Map.of("ovh-user", "ovh-password"), "volume-ovh"); AutoCloseable closer = driver::close) {
            var settings = new EndpointSettings();
            settings.setEndpoint(swift.storageUrl());
            settings.setAuthEndpoint(swift.authUrl());
            settings.setStorageClass("STANDARD");
            var login = new OvhCredentialsEntry();
            login.setBucketId("volume-ovh");
            login.setUsername("ovh-user");
            login.setPassword("other-password");
            var node = new MappedCredentialsStorageConfig("node-ovh", "volume-ovh", null, DriverId.OVH.asString(), 0, 0, false, settings,
                    Map.of("volume-ovh", login));
            var error = assertThrows(StorageCloudException.class,
                    () -> driver.getObjectInfo(new CloudClientBuilder(node).withContainer("volume-ovh").withPrefix("obj")));
            assertEquals(StorageCloudExceptionType.INVALID_CREDENTIALS, error.getExceptionType());
        }
    }

    @Test
    void azureAgainstAzuriteWithEntraIdTokens() throws Exception {
        String endpoint = System.getenv("ZALNETIA_TEST_AZURE_ENDPOINT");
        String keyStore = System.getenv("ZALNETIA_TEST_AZURE_KEYSTORE");
        Assumptions.assumeTrue(endpoint != null && keyStore != null, "ZALNETIA_TEST_AZURE_ENDPOINT or _KEYSTORE is not set");
        // Azurite and the token stand-in serve the certificate in the key store; trust it while the test runs
        var trust = Map.of("javax.net.ssl.trustStore", keyStore, "javax.net.ssl.trustStorePassword", "azurite", "javax.net.ssl.trustStoreType", "PKCS12");
        var saved = new HashMap<String, String>();
        trust.forEach((k, v) -> saved.put(k, System.setProperty(k, v)));
        var keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of(keyStore))) {
            keys.load(in, "azurite".toCharArray());
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "azurite".toCharArray());
        var tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        var driver = new AzureCloudDriver(new CloudProxyManager(ProxySettings.defaults()));
        try (var entra = AzureAdStandIn.start(tls, Map.of("azure-client", new AzureAdStandIn.App("azure-tenant", "azure-secret")));
                AutoCloseable closer = driver::close) {
            var settings = new AzureCredentials();
            settings.setStorageAccountName(endpoint.substring(endpoint.lastIndexOf('/') + 1));
            settings.setEndpoint(endpoint);
            settings.setAuthorityHost(entra.authorityHost());
            settings.setStorageClass("Hot");
            var login = new AzureClientSecretCredentials();
            login.setClientId("azure-client");
            login.setTenantId("azure-tenant");
            login.setSecretKey("azure-secret");
            var node = new BasicCredentialsStorageConfig("node-azure", "volume-azure", null, DriverId.AZURE.asString(), 0, 0, false, settings, login);
            driver.getBlobServiceClient(node).createBlobContainerIfNotExists("volume-azure");
            // Azure names the container in the secret key
            roundTrip(driver, name -> new CloudClientBuilder(node).withContainer("volume-azure").withObjectName(name));
        } finally {
            saved.forEach((k, v) -> {
                if (v == null) {
                    System.clearProperty(k);
                } else {
                    System.setProperty(k, v);
                }
            });
        }
    }

    @Test
    void googleThroughItsJsonApiWithServiceAccountTokens() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        var driver = new ObjectStorageDriver(new CloudProxyManager(ProxySettings.defaults()));
        try (var gcs = GcsStandIn.start(Map.of("zalnetia@project.test", keys.getPublic())); AutoCloseable closer = driver::close) {
            var serviceAccount = new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(Map.of(
                    "type", "service_account", "project_id", "project", "private_key_id", "key-1", "client_email", "zalnetia@project.test",
                    "client_id", "1", "token_uri", gcs.url() + "/token", "private_key", "-----BEGIN PRIVATE KEY-----\n"
                            + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n"));
            var settings = new GoogleCredentials();
            settings.setEndpoint(gcs.url());
            var login = new GoogleServiceAccountKey();
            login.setProjectId("project");
            login.setPrivateKeyData(serviceAccount);
            var node = new KeyPairStorageConfig("node-gcs", "volume-gcs", null, DriverId.GOOGLE.asString(), 0, 0, false, settings, login);
            // the data goes through the driver, the delete through GoogleCloudDeleter
            roundTrip(driver, name -> new CloudClientBuilder(node).withContainer("volume-gcs").withObjectName(name));
        }
    }
}
