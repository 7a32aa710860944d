package io.zalnetia;

import java.io.IOException;

/**
 * A path that must name a directory names a file, or a file stands where a directory of the path
 * is expected.
 */
public class NotADirectoryException extends IOException {

    public NotADirectoryException(String path) {
        super(path);
    }
}
