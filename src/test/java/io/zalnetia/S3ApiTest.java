package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.DeletedObject;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.ObjectLockRetentionMode;
import software.amazon.awssdk.services.s3.model.ObjectVersion;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.Tag;

/**
 * The session's data plane serves the S3 API for a volume whose buckets it manages, on that
 * volume's port; the AWS SDK (SigV4) creates, lists and deletes a bucket, puts, heads, gets,
 * lists, copies, tags, versions, locks, uploads in parts and deletes objects, and a SigV2 request
 * reads one.
 */
class S3ApiTest {

    @TempDir
    static Path home;

    @Test
    void sdkDrivesBucketsAndObjectsThroughTheS3Server() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        settings.initSession("s3-" + UUID.randomUUID() + "@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings.setS3BucketManaged(true);
        settings.setS3InterfaceEnabled(true);
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        FileSystemCore core = dataPlane.getVolume();
        try {
            Path cacheDir = Files.createDirectories(home.resolve("cache"));
            core.createCacheEntry(core.createLocationFromPath(cacheDir, home.resolve("mnt"), Set.of(), true), -1L,
                    Files.getFileStore(cacheDir).getUsableSpace());
            SessionInfo session = new ObjectMapper().readValue("""
                    {"user": {"id": "u-1"}, "volumes": [{"id": "vol-1", "cloudId": "ns-1", "name": "docs", "interfaces": ["s3"],
                      "isMounted": true, "nodes": [], "defaultUploadMode": "async-n4-f1-k2", "minStorageDuration": 0,
                      "volumeDeploymentIndex": 0, "maxVolumeDeploymentIndex": 0, "template": {"id": "standard"},
                      "dispersion": {"type": "worldwide"}, "rollbackConf": {"isEnabled": false},
                      "trashConf": {"days": 30}, "versioningConf": {"freeVersions": 3, "maxVersions": 10, "newVersionWaitTime": 0},
                      "immutabilityConf": {"isEnabled": true},
                      "s3Conf": {"bucketVersioningState": "active", "isObjectLockEnabled": true},
                      "usage": {"storage": 100, "downloads": 100, "ghostSpaceReleaseInfo": []}, "permissions": {"volumeActions": [],
                        "objectPermissions": [{"prefix": "/", "actions": ["objectsRead", "objectsWrite", "immutabilityWrite"]}]},
                      "s3Credentials": [{"accessKey": "AKID", "secretKey": "secret/key+1"},
                        {"accessKey": "AKNOLOCK", "secretKey": "no-lock", "lockPermissions": []}]}]}""",
                    SessionInfo.class);
            session.setRequestedAtNanos(System.nanoTime());
            core.mount(session, null, true, false);
            // As the interface settings API moves the volume's endpoint, and the server restarts on it.
            settings.getS3Service().registerPort("docs", port);
            dataPlane.stopS3();
            dataPlane.startS3();
            try (S3Client s3 = S3Client.builder()
                    .endpointOverride(URI.create("http://127.0.0.1:" + port))
                    .region(Region.US_EAST_1).forcePathStyle(true)
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKID", "secret/key+1")))
                    .build()) {
                s3.createBucket(b -> b.bucket("bk1"));
                // on the volume's own port the buckets are its top-level folders
                assertEquals(List.of("bk1"), s3.listBuckets().buckets().stream().map(Bucket::name).toList());

                String key = "dir/a+b%c d.txt";
                String first = s3.putObject(b -> b.bucket("bk1").key(key).metadata(Map.of("who", "me")),
                        RequestBody.fromString("hello")).versionId();
                var head = s3.headObject(b -> b.bucket("bk1").key(key));
                assertEquals(5L, head.contentLength());
                assertEquals("me", head.metadata().get("who"));
                // a key naming the object's folder holds no object: NoSuchKey, as a missing key
                assertThrows(NoSuchKeyException.class, () -> s3.getObjectAsBytes(b -> b.bucket("bk1").key("dir/")));
                // nor a version, a copy source or a legal hold; HEAD without a version still answers the folder
                assertThrows(NoSuchKeyException.class, () -> s3.getObjectAsBytes(b -> b.bucket("bk1").key("dir").versionId(first)));
                assertThrows(NoSuchKeyException.class, () -> s3.headObject(b -> b.bucket("bk1").key("dir").versionId(first)));
                assertThrows(NoSuchKeyException.class, () -> s3.getObjectLegalHold(b -> b.bucket("bk1").key("dir")));
                assertThrows(NoSuchKeyException.class, () -> s3.copyObject(b -> b.sourceBucket("bk1").sourceKey("dir/")
                        .destinationBucket("bk1").destinationKey("copy.txt")));
                String partCopy = s3.createMultipartUpload(b -> b.bucket("bk1").key("part.bin")).uploadId();
                assertThrows(NoSuchKeyException.class, () -> s3.uploadPartCopy(b -> b.sourceBucket("bk1").sourceKey("dir")
                        .destinationBucket("bk1").destinationKey("part.bin").uploadId(partCopy).partNumber(1)));
                s3.abortMultipartUpload(b -> b.bucket("bk1").key("part.bin").uploadId(partCopy));
                assertEquals(0L, s3.headObject(b -> b.bucket("bk1").key("dir/")).contentLength());
                assertEquals("hello", s3.getObjectAsBytes(b -> b.bucket("bk1").key(key)).asUtf8String());
                // The listing says EncodingType=url, so the SDK decodes the key: it comes back as written.
                assertEquals(List.of(key), s3.listObjectsV2(b -> b.bucket("bk1").prefix("dir/")).contents().stream()
                        .map(S3Object::key).toList());

                s3.copyObject(b -> b.sourceBucket("bk1").sourceKey(key).destinationBucket("bk1").destinationKey("copy.txt"));
                assertEquals("hello", s3.getObjectAsBytes(b -> b.bucket("bk1").key("copy.txt")).asUtf8String());
                // the same object through the "/s3" base path
                try (S3Client prefixed = S3Client.builder().endpointOverride(URI.create("http://127.0.0.1:" + port + "/s3"))
                        .region(Region.US_EAST_1).forcePathStyle(true)
                        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKID", "secret/key+1")))
                        .build()) {
                    assertEquals("hello", prefixed.getObjectAsBytes(b -> b.bucket("bk1").key("copy.txt")).asUtf8String());
                }

                s3.putObjectTagging(b -> b.bucket("bk1").key(key).tagging(t -> t.tagSet(Tag.builder().key("k").value("v").build())));
                assertEquals(List.of("k=v"), s3.getObjectTagging(b -> b.bucket("bk1").key(key)).tagSet().stream()
                        .map(t -> t.key() + "=" + t.value()).toList());

                String latest = s3.putObject(b -> b.bucket("bk1").key(key), RequestBody.fromString("bye")).versionId();
                // a PUT whose body fails its Content-MD5 leaves no version behind (the sizes below)
                assertEquals(400, assertThrows(S3Exception.class, () -> s3.putObject(b -> b.bucket("bk1").key(key)
                        .contentMD5("sZRqySSS0jR8YjW00mERhA=="), RequestBody.fromString("other"))).statusCode());
                ObjectVersion listed = s3.listObjectVersions(b -> b.bucket("bk1").prefix("dir/")).versions().getFirst();
                assertEquals(List.of(key, latest, true), List.of(listed.key(), listed.versionId(), listed.isLatest()));
                // the older version keeps its own bytes and size
                assertEquals("hello", s3.getObjectAsBytes(b -> b.bucket("bk1").key(key).versionId(first)).asUtf8String());
                assertEquals(5L, s3.headObject(b -> b.bucket("bk1").key(key).versionId(first)).contentLength());
                assertEquals(List.of(3L, 5L), s3.listObjectVersions(b -> b.bucket("bk1").prefix("dir/")).versions().stream()
                        .map(ObjectVersion::size).toList());
                // a page of one version, then the next page from its key and version id markers
                var page = s3.listObjectVersions(b -> b.bucket("bk1").prefix("dir/").maxKeys(1));
                assertEquals(List.of(latest, first), List.of(page.versions().getFirst().versionId(), s3.listObjectVersions(b -> b
                        .bucket("bk1").prefix("dir/").maxKeys(1).keyMarker(page.nextKeyMarker()).versionIdMarker(page.nextVersionIdMarker()))
                        .versions().getFirst().versionId()));
                // a version-id marker without a key marker is an invalid argument: 400, not 404
                assertEquals(400, assertThrows(S3Exception.class, () -> s3.listObjectVersions(b -> b.bucket("bk1")
                        .prefix("dir/").versionIdMarker(first))).statusCode());
                // PUT ?versioning is refused, not read as a bucket creation: the volume's settings hold versioning
                assertEquals(501, assertThrows(S3Exception.class, () -> s3.putBucketVersioning(b -> b.bucket("bk1")
                        .versioningConfiguration(v -> v.status(BucketVersioningStatus.SUSPENDED)))).statusCode());
                // a delete marker hides the key, its older version stays readable by id, and deleting
                // the marker by its id brings the key back; a version deleted by id leaves the listing
                String marker = s3.deleteObject(b -> b.bucket("bk1").key(key)).versionId();
                assertThrows(NoSuchKeyException.class, () -> s3.getObjectAsBytes(b -> b.bucket("bk1").key(key)));
                assertEquals(List.of(), s3.listObjectsV2(b -> b.bucket("bk1").prefix("dir/")).contents());
                assertEquals("hello", s3.getObjectAsBytes(b -> b.bucket("bk1").key(key).versionId(first)).asUtf8String());
                s3.deleteObject(b -> b.bucket("bk1").key(key).versionId(marker));
                assertEquals("bye", s3.getObjectAsBytes(b -> b.bucket("bk1").key(key)).asUtf8String());
                s3.deleteObject(b -> b.bucket("bk1").key(key).versionId(first));
                assertEquals(List.of(latest), s3.listObjectVersions(b -> b.bucket("bk1").prefix("dir/")).versions().stream()
                        .map(ObjectVersion::versionId).toList());

                Instant until = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
                s3.putObjectRetention(b -> b.bucket("bk1").key("copy.txt")
                        .retention(r -> r.mode(ObjectLockRetentionMode.GOVERNANCE).retainUntilDate(until)));
                assertEquals(until, s3.getObjectRetention(b -> b.bucket("bk1").key("copy.txt")).retention().retainUntilDate());
                s3.putObjectLegalHold(b -> b.bucket("bk1").key("copy.txt").legalHold(h -> h.status(ObjectLockLegalHoldStatus.ON)));
                assertEquals(ObjectLockLegalHoldStatus.ON,
                        s3.getObjectLegalHold(b -> b.bucket("bk1").key("copy.txt")).legalHold().status());
                // the lock of the current version, as HEAD asks for it (no version: null)
                assertEquals(until.toEpochMilli(), core.getObjectLock(core.getNode("/docs/bk1/copy.txt", RequestOrigin.S3), null)
                        .getExpirationDate());
                // the volume's immutability settings give no file permissions: a retained file may not
                // be deleted, even past governance (AccessDenied, not an internal error)
                var heldPut = s3.putObject(b -> b.bucket("bk1").key("held.txt").objectLockMode(ObjectLockMode.GOVERNANCE)
                        .objectLockRetainUntilDate(until), RequestBody.fromString("x"));
                String held = heldPut.versionId();
                // HEAD answers the ETag PUT gave and the lock it set
                var heldHead = s3.headObject(b -> b.bucket("bk1").key("held.txt"));
                assertEquals(heldPut.eTag(), heldHead.eTag());
                assertEquals(ObjectLockMode.GOVERNANCE, heldHead.objectLockMode());
                // a key without lock permissions sets no lock through PUT headers either: refused, nothing stored
                try (S3Client noLock = S3Client.builder().endpointOverride(URI.create("http://127.0.0.1:" + port))
                        .region(Region.US_EAST_1).forcePathStyle(true)
                        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKNOLOCK", "no-lock")))
                        .build()) {
                    assertEquals(403, assertThrows(S3Exception.class, () -> noLock.putObject(b -> b.bucket("bk1").key("nolock.txt")
                            .objectLockMode(ObjectLockMode.GOVERNANCE).objectLockRetainUntilDate(until), RequestBody.fromString("x"))).statusCode());
                    assertEquals(403, assertThrows(S3Exception.class, () -> noLock.putObject(b -> b.bucket("bk1").key("nolock.txt")
                            .objectLockLegalHoldStatus(ObjectLockLegalHoldStatus.ON), RequestBody.fromString("x"))).statusCode());
                    assertThrows(NoSuchKeyException.class, () -> s3.headObject(b -> b.bucket("bk1").key("nolock.txt")));
                }
                assertEquals(403, assertThrows(S3Exception.class, () -> s3.deleteObject(b -> b.bucket("bk1").key("held.txt")
                        .versionId(held).bypassGovernanceRetention(true))).statusCode());
                // a PUT refused by the lock leaves the locked content as it was
                assertEquals(403, assertThrows(S3Exception.class, () -> s3.putObject(b -> b.bucket("bk1").key("held.txt"),
                        RequestBody.fromString("y"))).statusCode());
                assertEquals("x", s3.getObjectAsBytes(b -> b.bucket("bk1").key("held.txt")).asUtf8String());
                // a DELETE puts a marker on top: the locked version stays listed and readable
                s3.deleteObject(b -> b.bucket("bk1").key("held.txt"));
                assertEquals(List.of(held), s3.listObjectVersions(b -> b.bucket("bk1").prefix("held")).versions().stream()
                        .map(ObjectVersion::versionId).toList());
                assertEquals("x", s3.getObjectAsBytes(b -> b.bucket("bk1").key("held.txt").versionId(held)).asUtf8String());
                // the marker and the lock are in the node's stored metadata: a node read back from it (a restart) has them
                FileNode heldBack = new FileNode(core.getNode("/docs/bk1/held.txt", RequestOrigin.S3).getMetadata(), null, null);
                assertEquals(List.of(true, List.of(S3RetentionMode.GOVERNANCE)), List.of(ObjectVersionHelper.hasDeleteMarker(heldBack),
                        heldBack.getFileVersions().stream().filter(v -> v.getObjectLockConfiguration() != null)
                                .map(v -> v.getObjectLockConfiguration().getRetentionMode()).toList()));
                // a PUT over the marker makes a new version on top: the lock keeps the locked version, not the key
                String over = s3.putObject(b -> b.bucket("bk1").key("held.txt"), RequestBody.fromString("z")).versionId();
                assertEquals("z", s3.getObjectAsBytes(b -> b.bucket("bk1").key("held.txt")).asUtf8String());
                assertEquals(List.of(over, held), s3.listObjectVersions(b -> b.bucket("bk1").prefix("held")).versions().stream()
                        .map(ObjectVersion::versionId).toList());

                String bigFirst = uploadInParts(s3, 'x', "tail");
                byte[] big = s3.getObjectAsBytes(b -> b.bucket("bk1").key("big.bin")).asByteArray();
                assertEquals(5 * 1024 * 1024 + 4, big.length);
                assertEquals("xtail", new String(big, big.length - 5, 5));
                // uploaded in parts again: the older version keeps its own part layout
                uploadInParts(s3, 'y', "other tail");
                // a completed upload leaves none of its versions' cache files open (nothing pins their blocks)
                for (var version : core.getNode("/docs/bk1/big.bin", RequestOrigin.S3).getFileVersions()) {
                    assertNull(core.getFileEventNotifier().findCacheFile(version.getInodeNumber()));
                }
                // an upload aborted on a key with content leaves that content current
                String aborted = s3.createMultipartUpload(b -> b.bucket("bk1").key("big.bin")).uploadId();
                s3.abortMultipartUpload(b -> b.bucket("bk1").key("big.bin").uploadId(aborted));
                assertEquals("yother tail", new String(s3.getObjectAsBytes(b -> b.bucket("bk1").key("big.bin")).asByteArray(), 5 * 1024 * 1024 - 1, 11));
                assertArrayEquals(big, s3.getObjectAsBytes(b -> b.bucket("bk1").key("big.bin").versionId(bigFirst)).asByteArray());
                // the part offsets live in the node's stored metadata: a node read back from it has them
                FileNode stored = core.getNode("/docs/bk1/big.bin", RequestOrigin.S3);
                assertEquals(stored.getPartOffsets().toString(), new FileNode(stored.getMetadata(), null, null).getPartOffsets().toString());

                // SigV2: the same key read with a request signed the older way, over HTTP/2 (no Host header).
                String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC));
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec("secret/key+1".getBytes(), "HmacSHA1"));
                String signature = Base64.getEncoder().encodeToString(
                        mac.doFinal(("GET\n\n\n" + date + "\n/bk1/copy.txt").getBytes()));
                HttpResponse<String> v2 = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                                URI.create("http://127.0.0.1:" + port + "/bk1/copy.txt"))
                        .header("Date", date).header("Authorization", "AWS AKID:" + signature).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(200, v2.statusCode(), v2.body());
                assertEquals("hello", v2.body());
                // a part whose body breaks the aws-chunked framing it declares gets its error reply only: no part is recorded
                String refused = s3.createMultipartUpload(b -> b.bucket("bk1").key("part.bin")).uploadId();
                String partSignature = Base64.getEncoder().encodeToString(mac.doFinal(("PUT\n\n\n" + date
                        + "\nx-amz-decoded-content-length:5\n/bk1/part.bin?partNumber=1&uploadId=" + refused).getBytes()));
                HttpResponse<String> badPart = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                                + port + "/bk1/part.bin?partNumber=1&uploadId=" + refused)).header("Date", date)
                        .header("x-amz-decoded-content-length", "5").header("Authorization", "AWS AKID:" + partSignature)
                        .PUT(HttpRequest.BodyPublishers.ofString("zz\r\nhello\r\n0\r\n\r\n")).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(400, badPart.statusCode(), badPart.body());
                assertEquals(List.of(), s3.listParts(b -> b.bucket("bk1").key("part.bin").uploadId(refused)).parts());
                s3.abortMultipartUpload(b -> b.bucket("bk1").key("part.bin").uploadId(refused));

                s3.deleteObject(b -> b.bucket("bk1").key("copy.txt"));
                assertThrows(S3Exception.class, () -> s3.headObject(b -> b.bucket("bk1").key("copy.txt")));
                assertEquals(List.of(key, "big.bin", "held.txt"), s3.deleteObjects(b -> b.bucket("bk1").delete(d -> d.objects(
                        o -> o.key(key), o -> o.key("big.bin"), o -> o.key("held.txt")))).deleted().stream().map(DeletedObject::key).toList());
                assertEquals(List.of(), s3.listObjectsV2(b -> b.bucket("bk1")).contents());
                assertThrows(S3Exception.class, () -> s3.deleteBucket(b -> b.bucket("bk1")));

                // a new sign-in in the same process: its session opens the multipart upload store again
                dataPlane.stopDataPlane();
                dataPlane.startDataPlane(settings);
                dataPlane.getVolume().mount(session, null, true, false);
                dataPlane.startS3();
                s3.createBucket(b -> b.bucket("bk1"));
                uploadInParts(s3, 'z', "again");
            }
        } finally {
            dataPlane.stopDataPlane();
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
        }
    }

    /** big.bin as a 5 MiB part of fill bytes and a last part tail; gives the version id. */
    private static String uploadInParts(S3Client s3, char fill, String tail) {
        String uploadId = s3.createMultipartUpload(b -> b.bucket("bk1").key("big.bin")).uploadId();
        byte[] part1 = new byte[5 * 1024 * 1024];
        Arrays.fill(part1, (byte) fill);
        String e1 = s3.uploadPart(b -> b.bucket("bk1").key("big.bin").uploadId(uploadId).partNumber(1),
                RequestBody.fromBytes(part1)).eTag();
        String e2 = s3.uploadPart(b -> b.bucket("bk1").key("big.bin").uploadId(uploadId).partNumber(2),
                RequestBody.fromString(tail)).eTag();
        return s3.completeMultipartUpload(b -> b.bucket("bk1").key("big.bin").uploadId(uploadId).multipartUpload(m -> m.parts(
                CompletedPart.builder().partNumber(1).eTag(e1).build(), CompletedPart.builder().partNumber(2).eTag(e2).build())))
                .versionId();
    }
}
