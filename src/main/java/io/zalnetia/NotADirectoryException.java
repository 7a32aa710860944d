package io.zalnetia;

/**
 * A path that must name a directory names a file, or a file stands where a directory of the path
 * is expected.
 */
public class NotADirectoryException extends NotContainerException {

    public NotADirectoryException(String path) {
        super(path);
    }
}
