/*
 * Carries a listing result: the matching objects, the common prefixes as plain strings and, for
 * versioned listings, the object versions. The lists are stored as given, not copied.
 */
package io.zalnetia.core.dataPlane.s3;

import java.util.List;

public class ObjectListing {
    private List<BucketObject> objects;
    private List<String> prefixes;
    private List<BucketObject> versions;

    /**
     * Leaves versions null, so callers of getVersions must handle null for non-versioned listings.
     */
    public ObjectListing(List<BucketObject> objects, List<String> prefixes) {
        this.objects = objects;
        this.prefixes= prefixes;
    }

    public ObjectListing(List<BucketObject> objects, List<String> prefixes, List<BucketObject> versions) {
        this.objects = objects;
        this.prefixes= prefixes;
        this.versions = versions;
    }

    public List<BucketObject> getObjects() {
        return objects;
    }

    public List<String> getPrefixes() {
        return prefixes;
    }

    public List<BucketObject> getVersions() {
        return versions;
    }
}
