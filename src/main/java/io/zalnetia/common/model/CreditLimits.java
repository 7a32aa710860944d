/*
 * Carries three double-valued credit figures as a mutable Vert.x data object. The JSON constructor
 * and toJson leave all field mapping to CreditLimitsConverter, which matches keys spelled exactly
 * like the fields, so renaming a field here needs the same change in that converter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class CreditLimits {

    private double minObservedCredits;

    private double minRequiredCredits;

    private double creditStarved;

    public CreditLimits(double minObservedCredits, double minRequiredCredits, double creditStarved) {
        this.minObservedCredits = minObservedCredits;
        this.minRequiredCredits = minRequiredCredits;
        this.creditStarved = creditStarved;
    }

    /**
     * A key that is missing or holds a non-number leaves its field at 0.0, because fromEntries
     * skips it rather than failing.
     */
    public CreditLimits(JsonObject json) {
        CreditLimitsConverter.fromEntries(json, this);
    }

    /**
     * All three keys are always written, since primitive doubles have no null to skip.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        CreditLimitsConverter.toJson(this, json);
        return json;
    }

    public double getMinObservedCredits() {
        return minObservedCredits;
    }

    public void setMinObservedCredits(double minObservedCredits) {
        this.minObservedCredits = minObservedCredits;
    }

    public double getMinRequiredCredits() {
        return minRequiredCredits;
    }

    public void setMinRequiredCredits(double minRequiredCredits) {
        this.minRequiredCredits = minRequiredCredits;
    }

    public double getCreditStarved() {
        return creditStarved;
    }

    public void setCreditStarved(double creditStarved) {
        this.creditStarved = creditStarved;
    }
}
