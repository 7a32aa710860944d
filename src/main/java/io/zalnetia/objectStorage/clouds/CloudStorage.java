/*
 * Operations each cloud provider implements on stored objects: upload, download, delete, restore,
 * change of storage class, listing, existence and metadata checks. Every call gets its parameters,
 * such as container, object name and data, from a CloudClientBuilder, and failures come back as
 * the storage exception types declared.
 */
package io.zalnetia.objectStorage.clouds;

import io.zalnetia.UploadOperation;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;

import java.util.List;

public interface CloudStorage {

    /**
     * Opens the upload operation and runs it straight away on the calling thread. Implementations
     * only need openUploadStream, and callers who want to hold the operation before running it
     * call openUploadStream themselves.
     */
    default void upload(CloudClientBuilder clientBuilder)
            throws StorageCloudException, StorageException2, StorageFaultException {
        openUploadStream(clientBuilder).run();
    }

    UploadOperation openUploadStream(CloudClientBuilder clientBuilder)
            throws StorageCloudException, StorageException2, StorageFaultException;

    byte[] downloadBytes(CloudClientBuilder clientBuilder)
            throws StorageCloudException, StorageException2, StorageFaultException, UnclassifiedStorageException;

    void deleteObject(CloudClientBuilder clientBuilder)
            throws StorageCloudException, StorageException2, StorageFaultException;

    void restoreObject(CloudClientBuilder clientBuilder)
            throws StorageCloudException, StorageException2, StorageFaultException;

    void setStorageClass(CloudClientBuilder clientBuilder, String targetStorageClass)
            throws StorageCloudException, StorageException2, StorageFaultException;

    /**
     * For each object, the predicate is handed the object's name, size and storage class.
     */
    boolean deleteMatching(CloudClientBuilder clientBuilder, io.zalnetia.objectStorage.clouds.ObjectPredicate localDeletionCheck)
            throws StorageCloudException, StorageException2, StorageFaultException;

    List<String> listObjectNames(CloudClientBuilder clientBuilder)
            throws StorageCloudException, StorageException2, StorageFaultException;

    boolean objectExists(CloudClientBuilder clientBuilder)
            throws StorageException2, StorageFaultException, StorageCloudException;

    RehydrationStatus getMetadata(CloudClientBuilder clientBuilder)
            throws StorageException2, StorageFaultException, StorageCloudException;

    io.zalnetia.objectStorage.clouds.ObjectDetails getObjectInfo(CloudClientBuilder clientBuilder)
            throws StorageFaultException, StorageException2, StorageCloudException;

    /**
     * Declares no checked exceptions. AbstractCloudClient implements it as final, delegating to
     * releaseResources.
     */
    void close();

    String getProviderName();
}
