/*
 * Pairs a required object id with an integer version id, converted to and from JSON through
 * VersionRefConverter.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

@DataObject(generateConverter = true)
public class VersionRef {

    /**
     * Kept non-null by the two-argument constructor and the setter, which throw
     * NullPointerException. Only the JSON constructor can leave it null, when objectId is absent.
     */
    private String objectId;
    private int versionId;

    public VersionRef(String objectId, int versionId) {
        this.objectId = Objects.requireNonNull(objectId);
        this.versionId = versionId;
    }

    public VersionRef(JsonObject jsonObject) {
        // A missing versionId leaves the int default of 0.
        VersionRefConverter.readEntries(jsonObject, this);
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        VersionRefConverter.writeJson(this, jsonObject);
        return jsonObject;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = Objects.requireNonNull(objectId);
    }

    public int getVersionId() {
        return this.versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }
}
