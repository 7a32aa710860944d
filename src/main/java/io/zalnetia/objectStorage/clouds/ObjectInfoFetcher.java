package io.zalnetia.objectStorage.clouds;

import io.zalnetia.objectStorage.exceptions.CloudAccessException;
import io.zalnetia.objectStorage.exceptions.CloudConnectionException;
import io.zalnetia.objectStorage.exceptions.CloudOperationException;

@FunctionalInterface
public interface ObjectInfoFetcher {
    ObjectDetails apply(String objectKey)
            throws CloudAccessException, CloudConnectionException, CloudOperationException;
}
