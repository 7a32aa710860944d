/*
 * A schedule that fires once at runAt; the JSON constructor and toJson both delegate to
 * OneTimeJobScheduleConverter, which also handles the inherited type and isEnabled keys.
 */
package io.zalnetia.common.model.jobScheduling;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public final class OneTimeJobSchedule extends FeJobSchedule {

    /**
     * May be null; SyncJobSchedule displays a null runAt as "now", and the converter then leaves
     * the key out.
     */
    private Instant runAt;

    public OneTimeJobSchedule(Instant runAt, boolean enabled) {
        super(FeJobSchedulingType.ONE_TIME, enabled);
        this.runAt = runAt;
    }

    /**
     * Constructor from JSON object
     *
     * @param json JSON object
     */
    public OneTimeJobSchedule(JsonObject json) {
        super(json);
        OneTimeJobScheduleConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        var ret = new JsonObject();
        OneTimeJobScheduleConverter.writeJson(this, ret);
        return ret;
    }

    public Instant getRunAt() {
        return runAt;
    }

    public void setRunAt(Instant runAt) {
        this.runAt = runAt;
    }
}
