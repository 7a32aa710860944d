package io.zalnetia.core.dataPlane.s3;

import java.util.List;

/**
 * A listing page as the list handlers read it: the result, whether it is truncated, and which
 * kind of entry came last (needed for the next markers of a version listing).
 */
public class ListingPage {
    private final ListingResult result;

    public ListingPage(ListingResult result) {
        this.result = result;
    }

    public ListingResult getResult() {
        return result;
    }

    public boolean isTruncated() {
        return result.isTruncated();
    }

    public boolean lastIsPrefix() {
        List<String> prefixes = result.getPrefixes();
        return !prefixes.isEmpty() && prefixes.getLast().equals(result.getNextMarker());
    }

    public boolean lastIsVersion() {
        List<BucketObject> versions = result.getVersions();
        String last = result.getNextMarker();
        return !versions.isEmpty() && last != null && versions.getLast().getKey().endsWith("/" + last)
                && (result.getObjects().isEmpty() || result.getObjects().getLast() != versions.getLast());
    }
}
