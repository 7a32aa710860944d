package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.S3Settings;

import java.util.List;

/**
 * One page of a multipart upload listing: the uploads, the common prefixes, whether it is
 * truncated and the markers that start the next page.
 */
public class MultipartPage {
    private final List<S3Settings> uploads;
    private final List<String> prefixes;
    private final boolean truncated;
    private final String nextKeyMarker;
    private final String nextUploadIdMarker;

    public MultipartPage(List<S3Settings> uploads, List<String> prefixes, boolean truncated,
                         String nextKeyMarker, String nextUploadIdMarker) {
        this.uploads = uploads;
        this.prefixes = prefixes;
        this.truncated = truncated;
        this.nextKeyMarker = nextKeyMarker;
        this.nextUploadIdMarker = nextUploadIdMarker;
    }

    public List<S3Settings> getUploads() {
        return uploads;
    }

    public List<String> getPrefixes() {
        return prefixes;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextKeyMarker() {
        return nextKeyMarker;
    }

    public String getNextUploadIdMarker() {
        return nextUploadIdMarker;
    }
}
