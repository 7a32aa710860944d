package io.zalnetia;

import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

public class PermissiveAccessCheck {
    // Access is always granted
    public static boolean isAllowed(BaseStorageConfig cloudConfig, String keyName, String permission) throws StorageException2, StorageFaultException {
        // Every argument is ignored, and neither declared exception is ever thrown.
        return true;
    }
}
