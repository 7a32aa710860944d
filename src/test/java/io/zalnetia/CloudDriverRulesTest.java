package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.Protocol;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.auth.BasicAWSCredentials;
import com.sun.net.httpserver.HttpServer;

import io.zalnetia.objectStorage.clouds.RehydrationState;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * Restore state of archived objects, the order in which workers take queued work, and the region a
 * listing goes to.
 */
class CloudDriverRulesTest {

    @Test
    void restoreHeaderGivesTheRehydrationState() {
        assertEquals(RehydrationState.UNDONE, CloudDriver.restoreState(true, StorageClass.GLACIER, null).getState());
        assertEquals(RehydrationState.NOT_EXIST, CloudDriver.restoreState(true, StorageClass.STANDARD, null).getState());
        assertEquals(RehydrationState.IN_PROGRESS, CloudDriver.restoreState(true, StorageClass.GLACIER, "ongoing-request=\"true\"").getState());
        var done = CloudDriver.restoreState(true, StorageClass.GLACIER, "ongoing-request=\"false\", expiry-date=\"Fri, 21 Dec 2012 00:00:00 GMT\"");
        assertEquals(RehydrationState.COMPLETED, done.getState());
        assertEquals(Instant.parse("2012-12-21T00:00:00Z"), done.getExpiry());
        var unsupported = CloudDriver.restoreState(false, StorageClass.GLACIER, "ongoing-request=\"true\"");
        assertEquals(RehydrationState.NOT_EXIST, unsupported.getState());
        assertNull(unsupported.getExpiry());
    }

    @Test
    void higherLevelsAreTakenFirstAndRaisedWorkKeepsItsOrder() throws Exception {
        var queue = new PriorityLevelQueue<String>(true);
        queue.put("a0", 0);
        queue.put("b0", 0);
        queue.put("c1", 1);
        queue.put("d0", 0);
        queue.raisePriority(2, s -> s.startsWith("b") || s.startsWith("d"));
        queue.removeMatching(2, s -> s.startsWith("d"));
        List<String> taken = new ArrayList<>();
        while (queue.size() > 0) {
            taken.add(queue.take());
        }
        assertEquals(List.of("b0", "c1", "a0"), taken);
    }

    @Test
    void globalBucketAccessListsInTheRegionTheBucketsHeadNames() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // a proxy that answers for every host: the bucket lies in eu-west-1
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host"));
            exchange.getResponseHeaders().add("x-amz-bucket-region", "eu-west-1");
            byte[] body = "<ListBucketResult><Name>bk</Name><IsTruncated>false</IsTruncated></ListBucketResult>".getBytes();
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            if (!exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        proxy.start();
        try {
            var builder = IbmS3ClientBuilder.newBuilder();
            builder.setForceGlobalBucketAccessEnabled(true);
            builder.setRegion("us-east-1");
            builder.setCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")));
            builder.setClientConfiguration(new ClientConfiguration().withProtocol(Protocol.HTTP)
                    .withProxyHost("127.0.0.1").withProxyPort(proxy.getAddress().getPort()));
            ((IbmS3Client) builder.build()).listObjectsWithResponse("bk");
            assertEquals(List.of("HEAD s3.amazonaws.com", "GET s3.eu-west-1.amazonaws.com"), requests);
        } finally {
            proxy.stop(0);
        }
    }
}
