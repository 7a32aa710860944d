/*
 * Describes a trash retention setting: a day count, an enabled flag, a history of RetentionEntry
 * changes, a flag about versions and a rollback timestamp. JSON mapping goes through
 * TrashRetentionPolicyConverter, whose toJson also calls formatTrashHistory to emit a readable
 * string of the history.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.List;

@DataObject(generateConverter = true)
public class TrashRetentionPolicy {

    private int days;

    private boolean enabled;

    /**
     * This may be null after JSON construction if the key was absent, and formatTrashHistory
     * requires it to be non-null.
     */
    private List<RetentionEntry> trashConfigurationHistory;

    private boolean applyPolicyToVersions;

    private long minGuaranteedRollbackDate;

    /**
     * The parameter order differs from the field order: trashConfigurationHistory comes second and
     * enabled third, so callers passing arguments by position must follow this list.
     */
    public TrashRetentionPolicy(
        int days,
        List<RetentionEntry> trashConfigurationHistory,
        boolean enabled,
        boolean applyPolicyToVersions,
        long minGuaranteedRollbackDate
    ) {

        this.days = days;
        this.trashConfigurationHistory = trashConfigurationHistory;
        this.enabled = enabled;
        this.applyPolicyToVersions = applyPolicyToVersions;
        this.minGuaranteedRollbackDate = minGuaranteedRollbackDate;
    }

    public TrashRetentionPolicy(JsonObject json) {
        TrashRetentionPolicyConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        TrashRetentionPolicyConverter.toJson(this, json);
        return json;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public List<RetentionEntry> getTrashConfigurationHistory() {
        return trashConfigurationHistory;
    }

    public void setTrashConfigurationHistory(List<RetentionEntry> trashConfigurationHistory) {
        this.trashConfigurationHistory = trashConfigurationHistory;
    }

    public boolean isApplyPolicyToVersions() {
        return applyPolicyToVersions;
    }

    public void setApplyPolicyToVersions(boolean applyPolicyToVersions) {
        this.applyPolicyToVersions = applyPolicyToVersions;
    }

    public long getMinGuaranteedRollbackDate() {
        return minGuaranteedRollbackDate;
    }

    public void setMinGuaranteedRollbackDate(long minGuaranteedRollbackDate) {
        this.minGuaranteedRollbackDate = minGuaranteedRollbackDate;
    }

    /**
     * Renders each entry as its timestamp (read as epoch milliseconds and printed in Instant's
     * ISO-8601 form), then a comma and the day count, with entries separated by semicolons. Two
     * entries give "[T1, 30; T2, 60]", and no entries give "[]".
     */
    public String formatTrashHistory() {

        StringBuilder b = new StringBuilder();
        b.append("[");

        for (RetentionEntry e : trashConfigurationHistory) {
            b.append(Instant.ofEpochMilli(e.getEffectiveTimestamp()));
            b.append(", ");
            b.append(e.getRetentionDays());
            b.append("; ");
        }
        if (!trashConfigurationHistory.isEmpty()) {
            // Removes the trailing "; " left after the last entry.
            b.delete(b.length() - 2, b.length());
        }
        b.append("]");
        return b.toString();
    }
}
