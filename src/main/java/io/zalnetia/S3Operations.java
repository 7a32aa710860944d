/*
 * Talks to an S3-compatible object store through the AWS SDK client for three jobs: a write, read,
 * list and delete smoke test of an endpoint, a per-volume check of whether a storage location is
 * free or already owned by the given node, and lazy listing of a bucket's objects across pages.
 * Both public checks build their own client with createClient from a StorageEndpointConfig and
 * ProxySettings, and close it when done. The listing helpers instead take a client owned by the
 * caller. Failures reach callers as UserErrorWithCauseAndDetail, and the connection test also
 * carries a saved report file name.
 */
package io.zalnetia;

import com.google.common.collect.AbstractIterator;

import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.report.ReportType;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.objectStorage.HttpProtocol;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3Operations {

    /**
     * Encoding for the metadata text written by uploadMetadataFile and read by readObjectText.
     */
    private static final Charset charset = StandardCharsets.UTF_8;

    /**
     * Builds a client whose endpoint, path-style addressing and chunked upload come from config. A
     * custom Apache HTTP client is attached only when a proxy or an HTTPS socket factory is
     * needed; otherwise the SDK's default HTTP client is used. An endpoint that is not a valid URI
     * throws BAD_VALUE with the raw endpoint text.
     */
    private static S3Client createClient(StorageEndpointConfig config, ProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create(config.getAccessKey(), config.getSecretKey()));

        URI endpoint;
        try {
            endpoint = new URI(config.getEndpoint());
        } catch (URISyntaxException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.BAD_VALUE, config.getEndpoint());
        }

        S3ClientBuilder S3ClientBuilder = S3Client.builder()
                .credentialsProvider(credentials)
                .endpointOverride(endpoint)
                .forcePathStyle(config.isPathStyleEnabled())
                .serviceConfiguration(
                        S3Configuration.builder()
                                .chunkedEncodingEnabled(config.isChunkedUploadEnabled())
                                .build());

        Region region;
        try {
            // A location the SDK cannot turn into a Region falls back to US_EAST_1 instead of
            // failing client creation.
            region = Region.of(config.getLocation());
        } catch(Exception e) {
            region = Region.US_EAST_1;
        }
        //assign region to the S3Client builder
        S3ClientBuilder.region(region);

        ApacheHttpClient.Builder httpClientBuilder = null;
        if (proxySettings.isEnabled()) {
            if(httpClientBuilder == null) {
                httpClientBuilder = ApacheHttpClient.builder();
            }
            ProxyConfiguration.Builder proxyBuilder = ProxyConfiguration.builder()
                    .endpoint(proxySettings.getEndpoint());
            // Proxy credentials are set only when the proxy settings say authentication is
            // required.
            if(proxySettings.isAuthenticationRequired()) {
                proxyBuilder.username(proxySettings.getUsername()).password(proxySettings.getPassword());
            }
            httpClientBuilder.proxyConfiguration(proxyBuilder.build());
        }

        // HTTPS is detected either by the protocol setting or by an https: prefix in any letter
        // case. The node store's socket factory is installed only for HTTPS when the node store
        // does not allow insecure SSL.
        if((config.getProtocol() == HttpProtocol.HTTPS || config.getEndpoint().toLowerCase().startsWith("https:")) && !OnPremNodes.getNodeStore().allowsInsecureSsl()) {
            Loggers.systemLogger.debug("S3 - Adding trusted HTTPS certificates");
            try {
                SSLConnectionSocketFactory socketFactory = OnPremNodes.getNodeStore().createSslSocketFactory();
                if(httpClientBuilder == null) {
                    httpClientBuilder = ApacheHttpClient.builder();
                }
                httpClientBuilder.socketFactory(socketFactory);
            } catch (IOException e) {
                // Failure to build the socket factory aborts client creation as INTERNAL_ERROR.
                throw new UserErrorWithCauseAndDetail(UserErrorType.INTERNAL_ERROR, null, e);
            }
        }

        // One builder collects both the proxy and the socket factory settings, so they end up on
        // the same HTTP client.
        if(httpClientBuilder != null) {
            S3ClientBuilder.httpClient(httpClientBuilder.build());
        }

        return S3ClientBuilder.build();
    }

    /**
     * Runs a smoke test against the configured bucket in this order: list buckets, create the
     * bucket if missing, put a zero-length folder marker, then write, read back, list and delete a
     * small object. Each step is appended to an S3 report. On any failure the report is saved and
     * its file name travels in an ON_PREM_TEST_FAILED error. The finally block removes only the
     * folder marker and bucket that this run created.
     */
    public static void testConnection(StorageEndpointConfig config, ProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        String folder = "testfolder";
        String file = "testfile";

        try (S3Client client = createClient(config, proxySettings)) {
            // Stays null on success and is set to false only on the failure path; finally uses
            // this to decide whether to log success.
            Boolean result = null;
            Report report = new Report(ReportType.S3);

            boolean bucketCreated = false;
            boolean folderCreated = false;
            String bucket = config.getBucketName();

            byte[] contentBytes;
            ByteArrayInputStream content = null;
            try {
                // List Buckets
                report.appendLine("Listing buckets");
                Loggers.systemLogger.debug("S3 - Testing list buckets...");
                List<String> buckets = client.listBuckets().buckets().stream().map(Bucket::name).toList();
                // The bucket is created only when absent, and bucketCreated records that, so
                // cleanup never deletes a bucket that existed before the test.
                if (!buckets.contains(bucket)) {
                    report.appendLine("Creating bucket '%s'", bucket);
                    Loggers.systemLogger.debug(
                            "S3 - Testing create bucket \"" + bucket + "\"...");
                    client.createBucket(CreateBucketRequest.builder().bucket(bucket).build());
                    bucketCreated = true;
                }

                // Create Folder
                report.appendLine("Creating object '%s'", folder);
                Loggers.systemLogger.debug("S3 - Creating \"" + folder + "\" folder inside bucket...");
                // A key ending in '/' with an empty body acts as the folder marker. folderCreated
                // is set only after this put succeeds.
                client.putObject(PutObjectRequest.builder().bucket(bucket).key(folder + "/").contentLength(0L).build(), RequestBody.fromBytes(new byte[]{}));
                folderCreated = true;

                // Write Test
                report.appendLine("Creating object '%s'", file);
                Loggers.systemLogger.debug("S3 - Creating \"" + file + "\" file inside folder...");
                contentBytes = file.getBytes(StandardCharsets.UTF_8);
                content = new ByteArrayInputStream(contentBytes);
                // Content length is given explicitly and matches the byte count, e.g. 8 for the
                // UTF-8 bytes of "testfile".
                client.putObject(PutObjectRequest.builder().bucket(bucket).key(CloudDriver.objectKey(folder, file)).contentLength((long) contentBytes.length).build(), RequestBody.fromInputStream(content, contentBytes.length));

                // Read Test
                report.appendLine("Reading data from '%s'", file);
                Loggers.systemLogger.debug("S3 - Reading \"" + file + "\" file...");
                ResponseInputStream<GetObjectResponse> objectData = client.getObject(GetObjectRequest.builder().bucket(bucket).key(CloudDriver.objectKey(folder, file)).build());
                // The body is read fully and logged, so a read error here fails the test.
                Loggers.systemLogger.debug("Result = " + new String(CommonUtils.readAllBytes(objectData), StandardCharsets.UTF_8));

                // Listing
                report.appendLine("Listing folder files");
                Loggers.systemLogger.debug("S3 - Listing folder files...");
                // A null continuation token requests the first page only, and only that page's
                // keys are logged.
                ListObjectsV2Response listObjectsV2Response = client.listObjectsV2(ListObjectsV2Request.builder().bucket(bucket).continuationToken(null).build());

                Loggers.systemLogger.debug("Result = " + Arrays.toString(
                    listObjectsV2Response.contents().stream().map(S3Object::key).toArray()));

                // Delete
                report.appendLine("Deleting object '%s'", file);
                Loggers.systemLogger.debug("S3 - Deleting \"" + file + "\" file...");
                client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(CloudDriver.objectKey(folder, file)).build());

            } catch (Exception e) {
                // The exception message is appended before the report is saved, so the saved file
                // ends with the cause.
                report.appendLine("%s", e.getMessage());
                report.save();
                result = false;
                Loggers.systemLogger.error("Something went wrong!", e);
                throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e, report.getFileName());
            } finally {
                // Closing a ByteArrayInputStream has no effect, so its IOException is ignored.
                if(content != null) {
                    try {
                        content.close();
                    } catch (IOException ignored) {
                    }
                }
                // The folder marker is deleted before the bucket because S3 refuses to delete a
                // bucket that still holds objects. Errors here are only logged, so they neither
                // hide the original failure nor fail a test whose steps passed.
                try {
                    if(folderCreated) {
                        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(bucket).key(folder + "/").build();
                        report.appendLine("Deleting object '%s'", folder);
                        Loggers.systemLogger.debug("S3 - Deleting \"" + folder + "\" folder...");

                        client.deleteObject(deleteObjectRequest);
                    }
                    if(bucketCreated) {
                        DeleteBucketRequest delete = DeleteBucketRequest.builder().bucket(bucket).build();
                        report.appendLine("Deleting bucket '%s'", bucket);
                        Loggers.systemLogger.debug("S3 - Deleting \"" + bucket + "\" bucket...");
                        client.deleteBucket(delete);
                    }
                    if(result == null) {
                        Loggers.systemLogger.debug("S3 - IO test Succeeded!");
                    }
                } catch (Exception e) {
                    Loggers.systemLogger.error("Something went wrong!", e);
                    // A cleanup error after passing steps saves no report file, so the report text
                    // is written to the user log instead.
                    Loggers.userLogger.error("On-prem test failed: {}", report.toString());
                }
            }
        }
    }

    /**
     * Creates bucketName when no listed bucket has exactly that name, then puts text as UTF-8
     * bytes under filePath with a matching content length. Any failure, including bucket creation,
     * becomes ON_PREM_TEST_FAILED.
     */
    private static void uploadMetadataFile(S3Client client, String bucketName, String filePath, String text) throws UserErrorWithCauseAndDetail {
        ByteArrayInputStream metaContent = null;
        try {
            List<String> buckets = client.listBuckets().buckets().stream().map(Bucket::name).toList();
            if (buckets.stream().noneMatch((b) -> b.equals(bucketName))) {
                Loggers.systemLogger.info("Creating bucket '{}'", bucketName);
                client.createBucket(CreateBucketRequest.builder().bucket(bucketName).build());
            }

            Loggers.systemLogger.info("Uploading metadata file '{}'", filePath);
            byte[] contentBytes = text.getBytes(charset);
            metaContent = new ByteArrayInputStream(contentBytes);
            client.putObject(PutObjectRequest.builder().bucket(bucketName).key(filePath).contentLength((long) contentBytes.length).build(), RequestBody.fromInputStream(metaContent, contentBytes.length));
        } catch (Exception e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        } finally {
            if(metaContent != null) {
                try {
                    metaContent.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the whole object at filePath and decodes it as UTF-8. Any failure, including a missing
     * key, becomes ON_PREM_TEST_FAILED.
     */
    private static String readObjectText(S3Client client, String bucketName, String filePath) throws UserErrorWithCauseAndDetail {
        try {
            ResponseInputStream<GetObjectResponse> objectData = client.getObject(GetObjectRequest.builder().bucket(bucketName).key(filePath).build());
            return new String(CommonUtils.readAllBytes(objectData), charset);
        } catch (Exception e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        }
    }

    /**
     * Per volume, checks whether this location already belongs to the volume for nodeId. With
     * neither meta nor init file present, a mounted, non-migrating volume adds the single
     * "new location" warning (once) and nothing is written for it; other volumes get an init file
     * holding nodeId. An existing init file with non-blank
     * text other than nodeId marks the location as used elsewhere.
     */
    public static List<String> validateLocations(StorageEndpointConfig config, List<Volume> zalnetiaVolumes, String nodeId, ProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        try (S3Client client = createClient(config, proxySettings)) {
            List<String> warnings = new LinkedList<>();

            for(Volume v : zalnetiaVolumes) {
                String cloudId = v.getNamespaceId();
                boolean isMounted = v.getIsMounted();

                boolean isMigrating = false;
                // Position of the node whose provider id equals nodeId, or -1 when nodeId is not
                // among the volume's nodes.
                int nodeIndex = IntStream.range(0, v.getNodes().size())
                    .filter(i -> v.getNodes().get(i).getProviderId().equals(nodeId))
                    .findAny().orElse(-1);

                // A node that is not yet listed but is the target of the volume's migration takes
                // the migration's index. It is also flagged as migrating, which suppresses the
                // new-location warning below.
                if(nodeIndex == -1 && v.getNodeMigration() != null) {
                    if (v.getNodeMigration().getNode().getProviderId().equals(nodeId)) {
                        isMigrating = true;
                        nodeIndex = v.getNodeMigration().getIndex();
                    }
                }

                // Example: namespace id "ns" with nodeIndex 2 gives folder "ns2", meta file
                // "ns2/ns.meta" and init file "ns2/ns.init"; with -1 the folder is just "ns".
                String folder = nodeIndex != -1 ? cloudId + nodeIndex : cloudId;
                String metaFile = "%s/%s%s".formatted(folder, cloudId, ".meta");
                String initFile = "%s/%s.init".formatted(folder, cloudId);

                try {
                    Loggers.systemLogger.info("S3 - Searching meta and init files {} {} in bucket {}", metaFile, initFile, config.getBucketName());

                    // The init file is looked up only when the meta file is absent, because &&
                    // stops at the first false.
                    if(!objectExists(client, config.getBucketName(), metaFile) && !objectExists(client, config.getBucketName(), initFile)) {
                        if(isMounted && !isMigrating) {
                            if(warnings.isEmpty()) {
                                warnings.add("You are about to configure a s3 node on a new on-prem location.\nData already saved on the previous on-prem location will be lost");
                            }
                        } else {
                            uploadMetadataFile(client, config.getBucketName(), initFile, nodeId);
                        }
                    } else {
                        // A meta file without an init file passes with nothing checked, since only
                        // the init file's text identifies the owner.
                        if(objectExists(client, config.getBucketName(), initFile)) {
                            String text = readObjectText(client, config.getBucketName(), initFile);
                            // Non-blank text must equal nodeId exactly, surrounding whitespace
                            // included; for example " n1 " against "n1" throws.
                            if(!text.isBlank()) {
                                if (!nodeId.equals(text)) {
                                    throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_LOCATION_ALREADY_USED);
                                }
                            } else {
                                Loggers.systemLogger.debug("S3 - Init file {} is empty (old version)", initFile);
                            }
                        }
                    }
                } catch (UserErrorWithCauseAndDetail e) {
                    Loggers.systemLogger.error("Something went wrong!", e);
                    throw e;
                } catch (Exception e) {
                    Loggers.systemLogger.error("Something went wrong!", e);
                    throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
                }
            }

            Loggers.systemLogger.info("S3 - Data test Succeeded!");
            // At most one warning is ever added, however many volumes qualify.
            return warnings;
        }
    }

    /**
     * Uses a HEAD request so no body is downloaded. Only NoSuchKeyException means absent; any
     * other SDK error propagates to the caller.
     */
    private static boolean objectExists(S3Client client, String bucketName, String key) {
        final HeadObjectRequest headReq = HeadObjectRequest.builder().bucket(bucketName).key(key).build();
        try {
            client.headObject(headReq);
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    /**
     * Iterates every object in bucketName page by page, and the first page is requested
     * immediately.
     */
    public static Iterator<S3Object> listObjects(S3Client client, String bucketName) throws SdkException {
        return listObjectsPaged(client, ListObjectsRequest.builder().bucket(bucketName).build());
    }

    /**
     * Same as listObjects, restricted to keys that start with prefix.
     */
    public static Iterator<S3Object> listObjectsWithPrefix(S3Client client, String bucketName, String prefix) throws SdkException {
        return listObjectsPaged(client, ListObjectsRequest.builder().bucket(bucketName).prefix(prefix).build());
    }

    /**
     * Settings of initialRequest such as prefix are kept for every page, and only the marker
     * changes between pages. The client must stay open while the iterator is in use.
     */
    public static Iterator<S3Object> listObjectsPaged(S3Client client, ListObjectsRequest initialRequest) throws SdkException {
        return new S3ObjectIterator(client, initialRequest);
    }

    /**
     * Guava AbstractIterator over the ListObjects API: it hands out the current page's objects and
     * fetches the next page only when the current one is used up.
     */
    private static final class S3ObjectIterator extends AbstractIterator<S3Object> {
        private final S3Client client;
        private final ListObjectsRequest request;
        /**
         * Latest page; its truncation flag and next marker decide whether another page follows.
         */
        private ListObjectsResponse response;
        private Iterator<S3Object> iterator;
        /**
         * Key of the last object handed out, used as the marker when a truncated page carries no
         * next marker.
         */
        private String lastKey;

        /**
         * Fetches the first page eagerly, so errors from the first listObjects call surface at
         * construction rather than on the first hasNext.
         */
        S3ObjectIterator(S3Client client, ListObjectsRequest request) throws SdkException {
            this.client = client;
            this.request = request;
            this.response = client.listObjects(request);
            this.iterator = this.response.contents().iterator();
            this.lastKey = null;
        }

        /**
         * Loops instead of recursing, so empty truncated pages are skipped until an object or the
         * end is found.
         */
        protected S3Object nextObject() throws SdkException {
            // read next page if needed
            while (true) {
                // return next from page if present
                S3Object object = nextFromPage();
                if (object != null) {
                    return object;
                }

                // get next page
                String marker = nextPageMarker();
                if (marker == null) {
                    return endOfData();
                }
                // Copies the original request with the new marker, so the store returns keys after
                // it. Example: a truncated page ending at key "a/9" with no next marker leads to a
                // request with marker "a/9".
                response = client.listObjects(request.copy(builder -> builder.marker(marker)));
                iterator = response.contents().iterator();
            }
        }

        private S3Object nextFromPage() {
            S3Object object = null;
            if (iterator.hasNext()) {
                object = iterator.next();
                lastKey = object.key();
            }
            return object;
        }

        private String nextPageMarker() {
            String marker = null;
            // A page that is not truncated ends the listing. If a truncated page gives no next
            // marker and no key has been handed out yet, null also ends it.
            if (response.isTruncated()) {
                marker = response.nextMarker();
                if (marker == null) {
                    marker = lastKey;
                }
            }
            return marker;
        }

        /**
         * Called by AbstractIterator from hasNext or next. endOfData marks the end, after which
         * hasNext returns false.
         */
        @Override
        protected S3Object computeNext() {
            return nextObject();
        }
    }
}
