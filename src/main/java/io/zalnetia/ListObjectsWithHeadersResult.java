package io.zalnetia;

import com.qcloud.cos.model.ObjectListing;

import java.util.Map;

/**
 * A COS listing with the headers of the response it came in.
 */
public class ListObjectsWithHeadersResult {

    private final ObjectListing listing;
    private final Map<String, String> headers;

    public ListObjectsWithHeadersResult(ObjectListing listing, Map<String, String> headers) {
        this.listing = listing;
        this.headers = headers;
    }

    public ObjectListing getListing() {
        return listing;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
