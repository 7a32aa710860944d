/*
 * Holds immutability settings as mapped from JSON, plus a list of history records that can
 * override them. Immutability counts as on if this object or any history record is enabled.
 * configurationAt picks the settings valid at a given time, building a new configuration from a
 * matching record or falling back to this one.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImmutabilityConfiguration {
    @JsonProperty("isEnabled")
    private boolean enabled;
    @JsonProperty("filePermissions")
    private ImmutabilityPermissions filePermissions;
    @JsonProperty("folderPermissions")
    private ImmutabilityPermissions folderPermissions;
    @JsonProperty("policyConfiguration")
    private ImmutabilityPolicyConfiguration policyConfiguration;
    @JsonProperty("canConfigureByAction")
    private boolean canConfigureByAction;

    @JsonProperty("immutabilityConfHistory")
    private List<ImmutabilityConfigurationRecord> immutabilityConfHistory;
    @JsonProperty("canBeOverridden")
    private boolean canBeOverridden;

    /**
     * Copies only the five settings a record shares with this class, so history stays null and
     * canBeOverridden stays false; the result's isImmutable depends on its own enabled flag alone.
     */
    public ImmutabilityConfiguration(ImmutabilityConfigurationRecord record) {
        this.enabled = record.isEnabled();
        this.filePermissions = record.getFilePermissions();
        this.folderPermissions = record.getFolderPermissions();
        this.policyConfiguration = record.getPolicyConfiguration();
        this.canConfigureByAction = record.isCanConfigureByAction();
    }

    @JsonIgnore
    public boolean isImmutable() {
        if (enabled)
            return true;
        return immutabilityConfHistory != null && !immutabilityConfHistory.isEmpty() &&
                immutabilityConfHistory.stream().anyMatch(ImmutabilityConfigurationRecord::isEnabled);
    }

    // Uses the first history record in effect at the given time; without one, this configuration applies.
    @JsonIgnore
    public ImmutabilityConfiguration configurationAt(long timestamp) {
        if(immutabilityConfHistory != null && !immutabilityConfHistory.isEmpty()) {
            // Records are checked in list order without sorting: with effective times 500 then
            // 100, a query at 300 skips the first record and returns the second.
            var record = immutabilityConfHistory.stream()
                    .filter(r -> timestamp >= r.getEffectiveTimestamp() || r.isApplyForAllObjects())
                    .findFirst()
                    .orElse(null);
            return record != null ? new ImmutabilityConfiguration(record) : this;
        }
        return this;
    }
}
