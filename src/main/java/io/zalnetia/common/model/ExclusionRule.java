/*
 * Holds one exclusion rule: a match kind, its parameter text and a target. It converts to and from
 * JSON through ExclusionRuleConverter and prints as table cells. overlaps compares two rules,
 * while equals and hashCode identify a rule by kind and parameter only.
 */
package io.zalnetia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import lombok.Getter;
import lombok.Setter;

import java.util.Objects;

@DataObject(generateConverter = true)
@Getter
@Setter
public final class ExclusionRule {

    private FeJobRegexType regexType;
    private String regexParam;
    private FeJobRuleTargetType targetType;

    public ExclusionRule(FeJobRegexType regexType, String regexParam, FeJobRuleTargetType targetType) {
        this.regexType = regexType;
        this.regexParam = regexParam;
        this.targetType = targetType;
    }

    public ExclusionRule(JsonObject obj) {
        ExclusionRuleConverter.fromEntries(obj, this);
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        ExclusionRuleConverter.fillJson(this, obj);
        return obj;
    }

    public void writeTo(TextTable table) {
        // Adds two cells and does not end the row; the caller calls endRow, as JobDetail does once
        // after writing every rule.
        table.addCell("Excluded " + regexType.getValue()).addCell(regexParam);
    }

    @JsonIgnore
    public boolean overlaps(ExclusionRule exclusionRule) {
        // Only two PREFIX rules can overlap, and only when either parameter starts with the other.
        // So "/data" and "/data/logs" overlap, and so do equal parameters, while "/data" and "/db"
        // do not. The test compares characters, so "/data" also overlaps "/database".
        return switch (this.regexType) {
            case PREFIX -> {
                if (exclusionRule.regexType == FeJobRegexType.PREFIX) {
                    yield regexParam.startsWith(exclusionRule.regexParam)
                            || exclusionRule.regexParam.startsWith(regexParam);
                }
                yield false;
            }
            default -> false;
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ExclusionRule)) return false;
        ExclusionRule other = (ExclusionRule) obj;
        // targetType is left out, so two rules that differ only in target are equal; hashCode uses
        // the same two fields to stay consistent.
        return this.regexType == other.regexType && this.regexParam.equals(other.regexParam);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regexType, regexParam);
    }
}
