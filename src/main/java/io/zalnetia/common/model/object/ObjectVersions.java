/*
 * Pairs an object id with a list of integer version ids and converts them to and from JSON through
 * ObjectVersionsConverter. Unlike the constructor, the setters reject null, so the converter's
 * setter calls can only ever assign non-null values.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Objects;

@DataObject(generateConverter = true)
public class ObjectVersions {

    private String objectId;
    private List<Integer> versionIds;

    /**
     * Takes both values as given, with no null check and no copy of the list.
     */
    public ObjectVersions(String objectId, List<Integer> versionIds) {
        this.objectId = objectId;
        this.versionIds = versionIds;
    }

    /**
     * Fields whose key is missing or has the wrong type stay null, even though the setters
     * themselves refuse null.
     */
    public ObjectVersions(JsonObject jsonMap) {
        ObjectVersionsConverter.fillFromEntries(jsonMap, this);
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        ObjectVersionsConverter.writeJson(this, json);
        return json;
    }

    public List<Integer> getVersionIds() {
        return versionIds;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        // Passing null throws NullPointerException and leaves the old id in place.
        this.objectId = Objects.requireNonNull(objectId);
    }

    public void setVersionIds(List<Integer> versionIds) {
        // Passing null throws NullPointerException. The list is stored by reference.
        this.versionIds = Objects.requireNonNull(versionIds);
    }
}
