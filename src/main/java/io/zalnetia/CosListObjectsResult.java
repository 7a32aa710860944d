package io.zalnetia;

import com.qcloud.cos.model.ObjectListing;

import java.util.Map;

/**
 * The listing result CosClientExtension builds; see {@link ListObjectsWithHeadersResult}.
 */
public class CosListObjectsResult extends ListObjectsWithHeadersResult {

    public CosListObjectsResult(ObjectListing listing, Map<String, String> headers) {
        super(listing, headers);
    }
}
