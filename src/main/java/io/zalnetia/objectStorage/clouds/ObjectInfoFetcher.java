/*
 * Functional interface that looks up the ObjectDetails for an object key and may fail with any of
 * the three storage exception types.
 */
package io.zalnetia.objectStorage.clouds;

import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;

@FunctionalInterface
public interface ObjectInfoFetcher {
    ObjectDetails apply(String objectKey)
            throws StorageException2, StorageFaultException, StorageCloudException;
}
