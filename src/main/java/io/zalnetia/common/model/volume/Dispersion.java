/*
 * A mutable pair of a dispersion type and a location that converts to and from JSON through
 * DispersionConverter, which stores the type under the "type" key and the location under
 * "location".
 */
package io.zalnetia.common.model.volume;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class Dispersion {
    private FeVolumeDispersionType dispersionType;

    private String location;

    public Dispersion(FeVolumeDispersionType dispersionType, String location) {
        this.dispersionType = dispersionType;
        this.location = location;
    }

    /**
     * Keys that are absent or hold a non-string value leave the matching field null.
     */
    public Dispersion(JsonObject json) {
        DispersionConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        DispersionConverter.writeJson(this, json);
        return json;
    }

    public FeVolumeDispersionType getDispersionType() {
        return dispersionType;
    }

    public void setDispersionType(FeVolumeDispersionType dispersionType) {
        this.dispersionType = dispersionType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
