package io.zalnetia;

import java.io.IOException;

/**
 * A directory that still holds entries is asked to be deleted.
 */
public class NotEmptyException extends IOException {

    public NotEmptyException(String path) {
        super(path);
    }
}
