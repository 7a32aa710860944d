/*
 * Abstract base for job sources that stores only a FeJobSourceType; FeJobSourceConverter reads and
 * writes that type under the key sourceType.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.location.FeJobSourceType;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public abstract class FeJobSource {
    private FeJobSourceType sourceType;

    public FeJobSource(FeJobSourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Sets nothing, so sourceType stays null after this constructor.
     */
    public FeJobSource(JsonObject json) {
    }

    public JsonObject toJson() {
        return null;
    }

    public FeJobSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(FeJobSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public boolean appendToReport(TextTable table) {
        return false;
    }

}
