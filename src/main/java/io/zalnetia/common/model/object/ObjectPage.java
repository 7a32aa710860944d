/*
 * Holds one page of listing results: the FeObject entries plus two opaque marker strings for the
 * next request in each direction. It converts to and from JSON through ObjectPageConverter.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class ObjectPage {

    /**
     * Null means the key was absent in JSON. An empty list comes from an empty JSON array.
     */
    private List<FeObject> objects;
    private String nextMarkerForward;
    private String nextMarkerBackward;

    /**
     * Keeps the given list by reference, and either marker may be null.
     */
    public ObjectPage(List<FeObject> objects, String nextMarkerForward, String nextMarkerBackward) {
        this.objects = objects;
        this.nextMarkerForward = nextMarkerForward;
        this.nextMarkerBackward = nextMarkerBackward;
    }

    /**
     * Only keys present with the right type are set. A missing objects array leaves the list null,
     * not empty.
     */
    public ObjectPage(JsonObject jsonMap) {
        ObjectPageConverter.fillFromEntries(jsonMap, this);
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        ObjectPageConverter.writeJson(this, json);
        return json;
    }

    public List<FeObject> getObjects() {
        return objects;
    }

    public void setObjects(List<FeObject> objects) {
        this.objects = objects;
    }

    public String getNextMarkerForward() {
        return nextMarkerForward;
    }

    public void setNextMarkerForward(String nextMarkerForward) {
        this.nextMarkerForward = nextMarkerForward;
    }

    public String getNextMarkerBackward() {
        return nextMarkerBackward;
    }

    public void setNextMarkerBackward(String nextMarkerBackward) {
        this.nextMarkerBackward = nextMarkerBackward;
    }
}
