/*
 * Holds a bucket's name, creation date and deleted flag, and turns buckets into BucketEntry
 * records for listings. toBucketEntry formats the creation date through ExpiryCalculator.
 * toBucketEntries maps a whole list in order, and filterVisible drops deleted buckets before
 * handing the rest to it.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.BucketEntry;
import io.zalnetia.ExpiryCalculator;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class AuthOptions {
    private String name;
    private Date creationDate;
    private boolean deleted;

    public AuthOptions(String name, Date creationDate) {
        this.name = name;
        this.creationDate = creationDate;
        this.deleted = false;
    }

    public String getName() {
        return name;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Every bucket is private: requests to it must be signed.
     */
    public boolean requiresSignature() {
        return true;
    }

    public BucketEntry toBucketEntry() {
        // The creation date must be non-null. It reaches ExpiryCalculator.format as epoch
        // milliseconds, the same form BucketObject uses for modification times.
        String formattedCreationDate = ExpiryCalculator.format(getCreationDate().getTime());

        return new BucketEntry(formattedCreationDate, getName());
    }

    public static List<BucketEntry> toBucketEntries(List<AuthOptions> allBuckets) {
        return allBuckets.stream()
                .map(AuthOptions::toBucketEntry)
                .collect(Collectors.toList());
    }

    /**
     * The bucket entries of the buckets that are not deleted.
     */
    public static List<BucketEntry> filterVisible(List<AuthOptions> allBuckets) {
        // Filtering runs before conversion, so deleted buckets are never formatted; the input
        // order is kept.
        return toBucketEntries(allBuckets.stream()
                .filter(bucket -> !bucket.isDeleted())
                .collect(Collectors.toList()));
    }
}
