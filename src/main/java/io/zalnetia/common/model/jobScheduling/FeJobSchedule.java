/*
 * Abstract base holding the schedule kind and enabled flag shared by the four permitted schedule
 * shapes; each subclass passes its fixed kind to the two-argument constructor and does its own
 * JSON reading and writing through its converter.
 */
package io.zalnetia.common.model.jobScheduling;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public abstract sealed class FeJobSchedule permits OneTimeJobSchedule, RecurrentJobSchedule, PeriodicJobSchedule, SyncJobSchedule {
    private FeJobSchedulingType type;

    private boolean enabled;

    public FeJobSchedule(FeJobSchedulingType type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Reads nothing, so type stays null and enabled stays false until the subclass constructor
     * runs its converter's readEntries over the same JSON.
     */
    public FeJobSchedule(JsonObject json) {
    }

    /**
     * Convert to JSON object
     *
     * @return JSON representation
     */
    public JsonObject toJson() {
        return null;
    }


    public FeJobSchedulingType getType() {
        return type;
    }

    public void setType(FeJobSchedulingType type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
