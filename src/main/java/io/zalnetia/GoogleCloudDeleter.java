/*
 * Deletes one object from Google Cloud Storage, using service-account credentials from a key-pair
 * config, and classifies storage errors. deleteObject builds a new client on every call with the
 * single-attempt policy from buildRetrySettings. It uses isUnknownHostError to separate a DNS
 * failure, which gives false, from other storage errors, which still give true. isAccessDenied
 * checks the error code of an IBM object-storage service exception.
 */
package io.zalnetia;

import com.google.api.gax.retrying.RetrySettings;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.ibm.cloud.objectstorage.AmazonServiceException;

import io.zalnetia.objectStorage.credentials.GoogleCredentials;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.threeten.bp.Duration;

public class GoogleCloudDeleter {

    /**
     * Deletes a object from Google Cloud Storage
     *
     * @param keyPairStorageConfig Google Cloud connection credentials
     * @param bucketName           Name of Google Cloud Storage bucket
     * @param key                  object key for cloud object
     * @return FALSE if the host could not be resolved or the credentials could not be read, TRUE otherwise
     */
    public static boolean deleteObject(KeyPairStorageConfig keyPairStorageConfig, String bucketName, String key) throws StorageException2, StorageFaultException {
        boolean response = false;

        try {
            // The private key data is parsed as a UTF-8 service-account stream. If parsing fails,
            // the IOException handlers below run and false is returned.
            ServiceAccountCredentials accountCredentials = ServiceAccountCredentials.fromStream(new ByteArrayInputStream(keyPairStorageConfig.getKeyPairCredentials().getPrivateKeyData().getBytes(StandardCharsets.UTF_8)));
            StorageOptions.Builder options = StorageOptions.newBuilder().setCredentials(accountCredentials).setProjectId(keyPairStorageConfig.getKeyPairCredentials().getProjectId()).setRetrySettings(buildRetrySettings());
            // The node's settings may name another storage host.
            if (keyPairStorageConfig.getCredentials() instanceof GoogleCredentials settings && settings.getEndpoint() != null) {
                options.setHost(settings.getEndpoint());
            }
            Storage storageClient = options.build().getService();
            try {
                storageClient.delete(bucketName, key);
                response = true;

            } catch (StorageException e) {
                if (isUnknownHostError(e)) {
                    // A DNS failure returns false at once and prints no stack trace.
                    return false;
                }
                e.printStackTrace();
                // Any other storage error is printed but still reported as a successful delete.
                response = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return response;
    }

    /**
     * Max attempts is one, every delay and timeout is fixed at 100 ms and both multipliers are
     * 1.0. The call is therefore tried once, never retried and bounded by the 100 ms total
     * timeout.
     */
    private static RetrySettings buildRetrySettings() {
        return RetrySettings.newBuilder()
                .setMaxAttempts(1)
                .setMaxRetryDelay(Duration.ofMillis(100L))
                .setTotalTimeout(Duration.ofMillis(100L))
                .setInitialRetryDelay(Duration.ofMillis(100L))
                .setRetryDelayMultiplier(1.0)
                .setInitialRpcTimeout(Duration.ofMillis(100L))
                .setRpcTimeoutMultiplier(1.0)
                .setMaxRpcTimeout(Duration.ofMillis(100L))
                .build();
    }

    public static boolean isUnknownHostError(StorageException ex) {
        Throwable t = ex;
        // walk the cause chain looking for a DNS resolution failure
        while (t != null) {
            // The toString prefix check matches a cause at any depth whose class name starts with
            // java.net.UnknownHostException. A null cause ends the walk.
            if (t.toString().startsWith("java.net.UnknownHostException")) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    public static boolean isAccessDenied(AmazonServiceException ex) {
        // The match is case-sensitive, and a null error code throws NullPointerException here.
        if (ex.getErrorCode().equals("AccessDenied")) {
            return true;
        }
        return false;
    }
}
