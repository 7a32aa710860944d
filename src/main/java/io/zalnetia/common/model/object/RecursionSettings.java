/*
 * Holds how immutability recursion is applied: whether default permissions are used, the recursion
 * state, optional file permissions and the path of the recursion's owner. It converts to and from
 * JSON through RecursionSettingsConverter, which stores filePermissions under the key
 * recursionFilePermissions.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.model.immutability.FeImmutability;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

/**
 * Settings for immutability recursion
 */
@DataObject(generateConverter = true)
public class RecursionSettings {

    /**
     * recursionState is the only checked argument, and its setter keeps the same non-null rule;
     * filePermissions and recursionOwnerPath may be null.
     */
    public RecursionSettings(boolean usingDefaultPermissions, FeObjectImmutabilityRecursionState recursionState, FeImmutability filePermissions, String recursionOwnerPath) {
        this.usingDefaultPermissions = usingDefaultPermissions;
        this.recursionState = Objects.requireNonNull(recursionState);
        this.filePermissions = filePermissions;
        this.recursionOwnerPath = recursionOwnerPath;
    }

    /**
     * Keys missing from the JSON leave fields at their Java defaults, so recursionState stays null
     * if the recursionState key is absent, even though the constructor and setter reject null.
     */
    public RecursionSettings(JsonObject o) {
        RecursionSettingsConverter.readEntries(o, this);
    }

    public JsonObject toJson() {
        JsonObject rv = new JsonObject();
        RecursionSettingsConverter.writeToJson(this, rv);
        return rv;
    }

    public boolean getUsingDefaultPermissions() {
        return usingDefaultPermissions;
    }

    public void setUsingDefaultPermissions(boolean usingDefaultPermissions) {
        this.usingDefaultPermissions = usingDefaultPermissions;
    }

    public FeObjectImmutabilityRecursionState getRecursionState() {
        return recursionState;
    }

    public void setRecursionState(FeObjectImmutabilityRecursionState recursionState) {
        this.recursionState = Objects.requireNonNull(recursionState);
    }

    public FeImmutability getFilePermissions() {
        return filePermissions;
    }

    public void setFilePermissions(FeImmutability filePermissions) {
        this.filePermissions = filePermissions;
    }

    public String getRecursionOwnerPath() {
        return recursionOwnerPath;
    }

    public void setRecursionOwnerPath(String recursionOwnerPath) {
        this.recursionOwnerPath = recursionOwnerPath;
    }

    private boolean usingDefaultPermissions;
    private FeObjectImmutabilityRecursionState recursionState;
    private FeImmutability filePermissions;
    private String recursionOwnerPath;
}
