package io.zalnetia.core.dataPlane.s3;

import java.util.List;

/**
 * One page of a bucket listing: its objects, common prefixes and delete markers, whether more
 * entries follow, and the relative key of the last entry listed.
 */
public class ListingResult {
    private final ObjectListing listing;
    private final boolean truncated;
    private final boolean limitReached;
    private final String nextMarker;

    public ListingResult(ObjectListing listing, boolean truncated) {
        this(listing, truncated, truncated, null);
    }

    public ListingResult(ObjectListing listing, boolean truncated, boolean limitReached, String nextMarker) {
        this.listing = listing;
        this.truncated = truncated;
        this.limitReached = limitReached;
        this.nextMarker = nextMarker;
    }

    public List<BucketObject> getObjects() {
        return listing.getObjects();
    }

    public List<String> getPrefixes() {
        return listing.getPrefixes();
    }

    /**
     * The delete markers; empty for a listing without versions.
     */
    public List<BucketObject> getVersions() {
        return listing.getVersions() == null ? List.of() : listing.getVersions();
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public String getNextMarker() {
        return nextMarker;
    }
}
