package io.zalnetia;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.credentials.GoogleCredentials;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.StreamSupport;

/**
 * Google Cloud Storage through its JSON API, logged in with the node's service-account key
 * (KeyPairStorageConfig) the way GoogleCloudDeleter does, which also deletes the objects. As on
 * Azure, the request's secret key names the bucket and its bucket name the object; the node's
 * settings may name another storage host.
 */
public class ObjectStorageDriver extends AbstractCloudClient {

    public static final String DRIVER_ID = DriverId.GOOGLE.asString();

    private static final String PUBLIC_HOST = "https://storage.googleapis.com";

    private final CloudProxyManager proxyManager;
    private final ConcurrentMap<String, Storage> clients = new ConcurrentHashMap<>();

    public ObjectStorageDriver(CloudProxyManager proxyManager) {
        this.proxyManager = proxyManager;
    }

    public String getDriverId() {
        return DRIVER_ID;
    }

    @Override
    public String getProviderName() {
        return DRIVER_ID;
    }

    private static String hostOf(KeyPairStorageConfig config) {
        return config.getCredentials() instanceof GoogleCredentials settings && settings.getEndpoint() != null ? settings.getEndpoint() : PUBLIC_HOST;
    }

    private Storage clientOf(CloudClientBuilder request, boolean needsObject) throws StorageCloudException {
        if (request.getContainer() == null || (needsObject && request.getObjectName() == null)) {
            throw new RuntimeException("Malformed request");
        }
        final KeyPairStorageConfig config = (KeyPairStorageConfig) request.getOptions();
        return getOrCreateMapClient(clients, config.getId(), proxyManager::currentProxy, proxy -> {
            try {
                var login = ServiceAccountCredentials.fromStream(new ByteArrayInputStream(
                        config.getKeyPairCredentials().getPrivateKeyData().getBytes(StandardCharsets.UTF_8)));
                return StorageOptions.newBuilder().setCredentials(login).setProjectId(config.getKeyPairCredentials().getProjectId())
                        .setHost(hostOf(config)).build().getService();
            } catch (IOException e) {
                throw new StorageCloudException(StorageCloudExceptionType.INVALID_CREDENTIALS, "GoogleStorageException::" + e.getMessage());
            }
        }, Storage::close);
    }

    private static StorageCloudException translate(StorageException e) throws StorageException2 {
        if (e.getCode() == 401 || e.getCode() == 403) {
            throw new StorageException2("Access Denied!");
        }
        StorageCloudExceptionType type = e.getCode() == 404 ? StorageCloudExceptionType.NO_SUCH_KEY
                : e.getCode() == 429 ? StorageCloudExceptionType.THROTTLING
                : e.getCode() >= 500 ? StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION : StorageCloudExceptionType.OTHER_EXCEPTION;
        return new StorageCloudException(type, "GoogleStorageException::" + e.getMessage());
    }

    @Override
    public UploadOperation openUploadStream(CloudClientBuilder request) throws StorageCloudException {
        final Storage storage = clientOf(request, true);
        if (request.getData() == null) {
            throw new RuntimeException("Malformed request");
        }
        final String storageClass = request.isCacheEnabled() ? null : request.getOptions() instanceof KeyPairStorageConfig c && c.getCredentials() != null
                ? c.getCredentials().getStorageClass() : null;
        final BlobInfo info = BlobInfo.newBuilder(request.getContainer(), request.getObjectName())
                .setStorageClass(storageClass == null ? null : StorageClass.valueOf(storageClass)).build();
        final CancellableInputStream stream = new CancellableInputStream(request.getThrottledStreams() != null
                ? request.getThrottledStreams().openInputStream(request.getData(), false)
                : new ByteArrayInputStream(request.getData()));
        return new UploadOperation() {
            @Override
            protected void doRun() throws StorageCloudException, StorageException2 {
                try (stream) {
                    storage.create(info, stream.readAllBytes());
                } catch (StorageException e) {
                    throw translate(e);
                } catch (IOException e) {
                    throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "GoogleStorageException::" + e.getMessage());
                }
            }

            @Override
            protected void doCancel() {
                stream.cancel();
            }
        };
    }

    /**
     * The object's bytes, or null when it does not exist.
     */
    @Override
    public byte[] downloadBytes(CloudClientBuilder request) throws StorageCloudException, StorageException2 {
        final Storage storage = clientOf(request, true);
        final BlobId id = BlobId.of(request.getContainer(), request.getObjectName());
        try {
            if (request.getThrottledStreams() == null) {
                return storage.readAllBytes(id);
            }
            final Blob blob = storage.get(id);
            if (blob == null) {
                return null;
            }
            try (ReadChannel channel = blob.reader()) {
                return request.getThrottledStreams().readAllBytes(channel, blob.getSize());
            }
        } catch (StorageException e) {
            if (e.getCode() == 404) {
                return null;
            }
            throw translate(e);
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "Failed to read object contents");
        }
    }

    /**
     * Deleting a missing object succeeds.
     */
    @Override
    public void deleteObject(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        clientOf(request, true);
        if (!GoogleCloudDeleter.deleteObject((KeyPairStorageConfig) request.getOptions(), request.getContainer(), request.getObjectName())) {
            throw new StorageCloudException(StorageCloudExceptionType.CONNECTION_ERROR, "Google object not deleted: " + request.getObjectName());
        }
    }

    /**
     * Deletes the objects named in the request's objectNames.
     */
    @Override
    public void restoreObject(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        if (request.getObjectNames() == null) {
            throw new RuntimeException("Malformed request");
        }
        for (String objectName : request.getObjectNames()) {
            deleteObject(new CloudClientBuilder(request.getOptions()).withContainer(request.getContainer()).withObjectName(objectName));
        }
    }

    /**
     * Rewrites the object in place with the given storage class.
     */
    @Override
    public void setStorageClass(CloudClientBuilder request, String targetStorageClass) throws StorageCloudException, StorageException2 {
        final Storage storage = clientOf(request, true);
        final BlobId id = BlobId.of(request.getContainer(), request.getObjectName());
        try {
            storage.copy(Storage.CopyRequest.newBuilder().setSource(id)
                    .setTarget(BlobInfo.newBuilder(id).setStorageClass(StorageClass.valueOf(targetStorageClass)).build()).build()).getResult();
        } catch (StorageException e) {
            throw translate(e);
        }
    }

    /**
     * Lists the bucket (narrowed by the request's prefix, starting at its marker
     * when one is given) and returns false at the first object the predicate rejects.
     */
    @Override
    public boolean deleteMatching(CloudClientBuilder request, ObjectPredicate predicate) throws StorageCloudException, StorageException2 {
        final Storage storage = clientOf(request, false);
        try {
            var options = new ArrayList<Storage.BlobListOption>();
            options.add(Storage.BlobListOption.prefix(request.getPrefix() != null ? request.getPrefix() : ""));
            if (request.getMarker() != null) {
                options.add(Storage.BlobListOption.startOffset(request.getMarker()));
            }
            for (Blob blob : storage.list(request.getContainer(), options.toArray(Storage.BlobListOption[]::new)).iterateAll()) {
                if (!predicate.apply(blob.getName(), blob.getSize(), blob.getStorageClass() == null ? null : blob.getStorageClass().name())) {
                    return false;
                }
            }
            return true;
        } catch (StorageException e) {
            throw translate(e);
        }
    }

    /**
     * The names of the buckets of the node's project.
     */
    @Override
    public List<String> listObjectNames(CloudClientBuilder request) throws StorageCloudException, StorageException2 {
        final Storage storage = clientOf(new CloudClientBuilder(request.getOptions()).withContainer(""), false);
        try {
            return StreamSupport.stream(storage.list().iterateAll().spliterator(), false).map(Bucket::getName).toList();
        } catch (StorageException e) {
            throw translate(e);
        }
    }

    /**
     * Whether the object can be read now: Google's storage classes need no rehydration.
     */
    @Override
    public boolean objectExists(CloudClientBuilder request) throws StorageCloudException, StorageException2 {
        try {
            if (clientOf(request, true).get(BlobId.of(request.getContainer(), request.getObjectName())) == null) {
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_KEY, "Object not found");
            }
            return true;
        } catch (StorageException e) {
            throw translate(e);
        }
    }

    /**
     * Rehydration does not apply to Google's storage classes.
     */
    @Override
    public RehydrationStatus getMetadata(CloudClientBuilder request) throws StorageCloudException {
        clientOf(request, true);
        return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
    }

    /**
     * The objects of the bucket whose names start with the request's prefix, with the server's
     * time.
     */
    @Override
    public ObjectDetails getObjectInfo(CloudClientBuilder request) throws StorageCloudException, StorageException2 {
        final Storage storage = clientOf(request, false);
        final List<ObjectEntry> entries = new ArrayList<>();
        try {
            for (Blob blob : storage.list(request.getContainer(),
                    Storage.BlobListOption.prefix(request.getPrefix() != null ? request.getPrefix() : "")).iterateAll()) {
                entries.add(new ObjectEntry(blob.getName(), blob.getUpdateTimeOffsetDateTime().toInstant().toEpochMilli()));
            }
        } catch (StorageException e) {
            throw translate(e);
        }
        long time = fetchServerTimeMillis(hostOf((KeyPairStorageConfig) request.getOptions()), proxyManager::currentProxy);
        return new ObjectDetails(time, entries.toArray(ObjectEntry[]::new));
    }

    @Override
    protected void releaseResources() {
        closeAll(clients, Storage::close);
    }
}
