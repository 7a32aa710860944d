/*
 * Static helpers classify storage-client failures: one finds an unknown-host error anywhere in an
 * exception's cause chain, another spots the AccessDenied service error code.
 */
package io.zalnetia;

import com.ibm.cloud.objectstorage.AmazonServiceException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

public class ExceptionChecks {
	public static boolean isPermitted(BaseStorageConfig config, String bucketName, String objectKey) throws StorageException2, StorageFaultException {
		return true;
	}

	public static boolean isUnknownHostError(Exception e) {
	    // Throwable.toString begins with the class name, so this prefix test matches the
	    // exception's class, not its message.
	    if(e.toString().startsWith("java.net.UnknownHostException")) {
	        return true;
        }
	    // Walk the cause chain looking for an unknown host failure
	    Throwable cause = e;
	    while (cause.getCause() != null) {
            if(cause.getCause().toString().startsWith("java.net.UnknownHostException")) {
                return true;
            }
            cause = cause.getCause();
        }

        return false;
    }

    public static boolean isAccessDenied(AmazonServiceException e) {
        // The null check keeps equals from failing when the service sent no error code, which
        // counts as not denied.
        if(e.getErrorCode()!=null && e.getErrorCode().equals("AccessDenied")) {
            return true;
        }
        return false;
    }
}
