package io.zalnetia;

import com.qcloud.cos.model.ObjectListing;

import java.util.Map;

/**
 * The listing result CosClientExtension builds; see {@link ListObjectsWithHeadersResult}.
 */
public class ListObjectsResult2 extends ListObjectsWithHeadersResult {

    public ListObjectsResult2(ObjectListing listing, Map<String, String> headers) {
        super(listing, headers);
    }
}
