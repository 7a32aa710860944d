/*
 * Delete and rename rights plus a modify mode for immutable items; getCanDelete and getCanRename
 * exist alongside the is-style getters that Lombok generates for these booleans.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ImmutabilityPermissions {
    @JsonProperty("canDelete")
    private boolean canDelete;
    @JsonProperty("canRename")
    private boolean canRename;
    @JsonProperty("modifyMode")
    private ImmutabilityModifyMode modifyMode;

    public boolean getCanDelete() {
        return canDelete;
    }

    public boolean getCanRename() {
        return canRename;
    }
}
