package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.utils.http.SdkHttpUtils;

class S3RecordsTest {

    @Test
    void multipartUploadRecordSurvivesTheRepositoryCodec() {
        ObjectLockConfiguration lock = new ObjectLockConfiguration().withLegalHold()
                .withRetention(S3RetentionMode.GOVERNANCE, 4102444800000L);
        S3Settings upload = new S3Settings("upload-1", "/bucket/dir/key", lock);
        upload.getRetryCounter().set(3);

        Codec<S3Settings> codec = Codec.json(S3Settings.class);
        S3Settings stored = codec.deserialise(codec.serialise(upload));

        assertEquals("/bucket/dir/key", stored.getBucket());
        assertTrue(stored.hasLegalHold());
        assertTrue(stored.hasRetention());
        assertEquals(4102444800000L, stored.getRetainUntil());
        assertEquals(3, stored.getSequenceStart().get());
        assertTrue(stored.isEnabled());
    }

    @Test
    void completeMultipartBodyIsReadAndErrorsLeaveOutEmptyFields() throws Exception {
        String body = "<CompleteMultipartUpload xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Part><PartNumber>1</PartNumber><ETag>\"a\"</ETag></Part>"
                + "<Part><PartNumber>2</PartNumber><ETag>\"b\"</ETag></Part></CompleteMultipartUpload>";
        CompleteMultipartUpload request = new XmlMapper().readValue(body, CompleteMultipartUpload.class);
        assertEquals(2, request.parts.size());
        assertEquals(2, request.parts.getLast().partNumber);

        String xml = new ErrorXml("NoSuchKey", null, "/b/k", "id1").toXml();
        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("<Code>NoSuchKey</Code>"));
        assertFalse(xml.contains("Message"));
    }

    @Test
    void lockDatesAreIsoUtc() {
        assertEquals("1970-01-01T00:00:00.000Z", ExpiryCalculator.format(0L));
        assertEquals(Instant.parse("2030-01-01T00:00:00Z"), ExpiryCalculator.parseDate("2030-01-01T00:00:00Z"));
        assertEquals(null, ExpiryCalculator.formatExpiry(null));
    }

    @Test
    void listingsThatSayUrlEncodeTheirKeysButNotTheirTokens() {
        String key = "a+b%c d/e";
        ListObjectsV2Result v2 = new ListObjectsV2Result("b", "a+", 2, 1000, true, "url", "/",
                List.of(new ObjectInfo(key, null, null, 1, null, null)), List.of(new CommonPrefix("a+b /")),
                null, null, key);
        String xml = v2.toXml();
        String written = xml.replaceAll("(?s).*<Key>(.*)</Key>.*", "$1");
        assertEquals(key, SdkHttpUtils.urlDecode(written));
        assertTrue(xml.contains("<Prefix>a%2B</Prefix>"));
        assertTrue(xml.contains("<Prefix>a%2Bb%20%2F</Prefix>"));
        assertTrue(xml.contains("<NextContinuationToken>" + key + "</NextContinuationToken>"));

        ListObjectsResult v1 = new ListObjectsResult("b", "", "", key, 1, true, "url", null, List.of(), null);
        assertEquals(key, SdkHttpUtils.urlDecode(v1.nextMarker));
    }

    @Test
    void volumeWithNoS3PortYetTakesAFreePortButNotAnotherVolumesPort() throws Exception {
        // `settings s3-api edit` with endpoint scope for a volume the registry has no port for
        var ports = new io.zalnetia.core.dataPlane.s3.S3PortRegistry();
        ports.registerPort("Documents", 9001);
        assertEquals(9001, ports.getPort("Documents"));
        assertThrows(io.zalnetia.common.userErrors.UserErrorWithMessage.class, () -> ports.registerPort("Photos", 9001));
    }

    @Test
    void s3WorkerPoolRunsSubmittedTasksByPriority() throws Exception {
        var executor = new PriorityExecutor(1);
        var gate = new java.util.concurrent.CountDownLatch(1);
        var order = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        executor.submit(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        executor.submit(new PriorityTask(1, () -> order.add(1)));
        executor.submit(new PriorityTask(5, () -> order.add(5)));
        gate.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(List.of(5, 1), order);
    }
}
