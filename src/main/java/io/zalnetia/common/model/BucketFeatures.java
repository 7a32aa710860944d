/*
 * Holds two on/off flags for a bucket, versioning and object lock. It moves them to and from JSON
 * through BucketFeaturesConverter, and printInfo writes them into a TextTable as label/value cell
 * pairs.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class BucketFeatures {

    private boolean bucketVersioningEnabled;

    private boolean objectLockEnabled;

    public BucketFeatures(boolean bucketVersioningEnabled, boolean objectLockEnabled) {
        this.bucketVersioningEnabled = bucketVersioningEnabled;
        this.objectLockEnabled = objectLockEnabled;
    }

    /**
     * Flags that are absent from the JSON, or that hold a value other than a boolean, stay false,
     * the default for a boolean field.
     */
    public BucketFeatures(JsonObject entries) {
        BucketFeaturesConverter.fromEntries(entries, this);
    }

    public JsonObject toJson() {
        var entries = new JsonObject();
        BucketFeaturesConverter.toJsonObject(this, entries);
        return entries;
    }

    public boolean isBucketVersioningEnabled() {
        return bucketVersioningEnabled;
    }

    public void setBucketVersioningEnabled(boolean bucketVersioningEnabled) {
        this.bucketVersioningEnabled = bucketVersioningEnabled;
    }

    public boolean isObjectLockEnabled() {
        return objectLockEnabled;
    }

    public void setObjectLockEnabled(boolean objectLockEnabled) {
        this.objectLockEnabled = objectLockEnabled;
    }

    /**
     * Adds two label/value pairs, versioning first, and does not call endRow, so the caller
     * decides where the row ends.
     */
    public void printInfo(TextTable table) {
        table.addCell("Bucket versioning").addBooleanCell(bucketVersioningEnabled);
        table.addCell("Object lock").addBooleanCell(objectLockEnabled);
    }
}
