package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.nio.charset.StandardCharsets;

/**
 * The Content-Type of an S3 object, kept in the node's user metadata under S3_CONTENT_TYPE.
 * Objects stored without one read as "binary/octet-stream".
 */
public final class S3ContentTypes {
    public static final String DEFAULT_CONTENT_TYPE = "binary/octet-stream";
    private static final String KEY = ZalnetiaXAttrs.S3_CONTENT_TYPE.getKey();

    private S3ContentTypes() {
    }

    public static String contentTypeOf(FileNode node) {
        byte[] value = node.getUserMetadata().get(KEY);
        return value == null ? DEFAULT_CONTENT_TYPE : new String(value, StandardCharsets.UTF_8);
    }

    public static String getContentType(FileNode node) {
        return contentTypeOf(node);
    }

    public static void setContentType(FileNode node, String contentType) {
        node.putUserMetadata(KEY, contentType.getBytes(StandardCharsets.UTF_8), true);
    }

    public static void applyContentType(FileNode node, String contentType) {
        setContentType(node, contentType);
    }
}
