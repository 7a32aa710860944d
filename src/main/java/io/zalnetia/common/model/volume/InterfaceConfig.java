/*
 * Pairs an interface id with an enabled flag, converts it to and from JSON through
 * InterfaceConfigConverter, and renders it as two table cells.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.FeInterfaceId;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class InterfaceConfig {

    private FeInterfaceId interfaceId;

    private boolean enabled;

    public InterfaceConfig(FeInterfaceId interfaceId, boolean enabled) {
        this.interfaceId = interfaceId;
        this.enabled = enabled;
    }

    public InterfaceConfig(JsonObject json) {
        InterfaceConfigConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        InterfaceConfigConverter.toJson(this, json);
        return json;
    }

    public FeInterfaceId getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(FeInterfaceId interfaceId) {
        this.interfaceId = interfaceId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Adds exactly two cells: the id's value, then "enabled" or "disabled". Volume.toString calls
     * this for each interface on a table created with 2. interfaceId must be non-null here.
     */
    public void appendTo(TextTable table) {
        table
                .addCell(interfaceId.getValue())
                .addCell(enabled ? "enabled" : "disabled");
    }
}
