/*
 * One entry of immutability history: the same settings as a configuration, plus the time it takes
 * effect and a flag that makes it match any requested time. Lombok generates the accessors and
 * equality.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ImmutabilityConfigurationRecord {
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

    @JsonProperty("effectiveTimestamp")
    private long effectiveTimestamp;
    @JsonProperty("applyForAllObjects")
    private boolean applyForAllObjects;
}
