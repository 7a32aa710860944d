/*
 * Names where a request came from; isFileSystem groups the three FS origins.
 */
package io.zalnetia.core.general;

public enum RequestOrigin {

    FS_DEFAULT,

    FS_DRIVE,
    FS_CUSTOM,

    S3,
    DS,
    FE;

    public boolean isFileSystem() {
        return this == FS_DEFAULT || this == FS_DRIVE || this == FS_CUSTOM;
    }

}
