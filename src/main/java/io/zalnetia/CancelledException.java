/*
 * A cloud storage error of type OTHER_EXCEPTION with a fixed message, used to report a cancelled
 * operation.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;

public class CancelledException extends StorageCloudException
{
    public CancelledException()
    {
        super(StorageCloudExceptionType.OTHER_EXCEPTION, "Operation has been cancelled");
    }
}
