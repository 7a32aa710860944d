/*
 * Holds a FeMigrationState and a message, converts them to and from JsonObject through
 * FeMigrationStatusConverter, and formats them for display in toString.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeMigrationStatus {
    private FeMigrationState state;
    private String message;

    public FeMigrationStatus(FeMigrationState state, String message) {
        this.state = state;
        this.message = message;
    }

    public FeMigrationStatus(JsonObject json) {
        FeMigrationStatusConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        FeMigrationStatusConverter.writeJson(this, json);
        return json;
    }

    public FeMigrationState getState() {
        return state;
    }

    public void setState(FeMigrationState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the bare message while IN_PROGRESS and prefixes it on ERROR, so the message disk
     * full gives Error: disk full. A null state, as left by JSON with no state key, makes the
     * switch throw NullPointerException.
     */
    @Override
    public String toString() {
        return switch (state) {
            case FeMigrationState.IN_PROGRESS -> message;
            case FeMigrationState.ERROR -> "Error: %s".formatted(message);
        };
    }
}
