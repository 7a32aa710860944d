package io.zalnetia.objectStorage.clouds;

import io.zalnetia.UploadOperation;
import io.zalnetia.objectStorage.exceptions.CloudAccessException;
import io.zalnetia.objectStorage.exceptions.CloudConnectionException;
import io.zalnetia.objectStorage.exceptions.CloudOperationException;
import io.zalnetia.objectStorage.exceptions.DownloadException;

import java.util.List;

/**
 * Provider-neutral object storage operations. Each call reads its target object and settings from
 * the builder it is given.
 */
public interface CloudStorage {

    /**
     * Convenience that opens an upload stream and runs it straight away. The same exceptions as
     * openUploadStream propagate.
     */
    default void upload(CloudClientBuilder clientBuilder)
            throws CloudOperationException, CloudAccessException, CloudConnectionException {
        openUploadStream(clientBuilder).run();
    }

    UploadOperation openUploadStream(CloudClientBuilder clientBuilder)
            throws CloudOperationException, CloudAccessException, CloudConnectionException;

    byte[] downloadBytes(CloudClientBuilder clientBuilder)
            throws CloudOperationException, CloudAccessException, CloudConnectionException, DownloadException;

    void deleteObject(CloudClientBuilder clientBuilder)
            throws CloudOperationException, CloudAccessException, CloudConnectionException;

    void restoreObject(CloudClientBuilder clientBuilder)
            throws CloudOperationException, CloudAccessException, CloudConnectionException;

    void setStorageClass(CloudClientBuilder clientBuilder, String targetStorageClass)
            throws CloudOperationException, CloudAccessException, CloudConnectionException;

    /**
     * localDeletionCheck is applied per object, with that object's name, size and storage class.
     */
    boolean deleteMatching(CloudClientBuilder clientBuilder, io.zalnetia.objectStorage.clouds.ObjectPredicate localDeletionCheck)
            throws CloudOperationException, CloudAccessException, CloudConnectionException;

    List<String> listObjectNames(CloudClientBuilder clientBuilder)
            throws CloudOperationException, CloudAccessException, CloudConnectionException;

    boolean objectExists(CloudClientBuilder clientBuilder)
            throws CloudAccessException, CloudConnectionException, CloudOperationException;

    RehydrationStatus getMetadata(CloudClientBuilder clientBuilder)
            throws CloudAccessException, CloudConnectionException, CloudOperationException;

    io.zalnetia.objectStorage.clouds.ObjectDetails getObjectInfo(CloudClientBuilder clientBuilder)
            throws CloudConnectionException, CloudAccessException, CloudOperationException;

    /**
     * Declared without checked exceptions. AbstractCloudClient makes its implementation final.
     */
    void close();

    String getProviderName();
}
