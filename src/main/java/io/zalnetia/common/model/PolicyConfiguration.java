/*
 * Holds two spans, an after delay and a duration, each stored in seconds with a time unit used
 * only for display. JSON conversion runs through PolicyConfigurationConverter, and
 * ImmutabilitySettings reads the display values when it writes its report.
 */
package io.zalnetia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Duration;

@DataObject(generateConverter = true)
public class PolicyConfiguration {

	private long afterSeconds;
	private FeTimeUnit afterDisplayUnit;
	private long durationSeconds;
	private FeTimeUnit durationDisplayUnit;

	public PolicyConfiguration(long afterSeconds, FeTimeUnit afterDisplayUnit, long durationSeconds, FeTimeUnit durationDisplayUnit) {
		this.afterSeconds = afterSeconds;
		this.afterDisplayUnit = afterDisplayUnit;
		this.durationSeconds = durationSeconds;
		this.durationDisplayUnit = durationDisplayUnit;
	}

	public PolicyConfiguration(JsonObject json) {
		PolicyConfigurationConverter.fillFromJson(json, this);
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		PolicyConfigurationConverter.fillFromJson(this, json);
		return json;
	}

	/**
	 * JsonIgnore hides this getter from Jackson serialization, but the Vert.x converter still
	 * writes afterSeconds.
	 */
	@JsonIgnore
	public long getAfterSeconds() {
		return afterSeconds;
	}

	public void setAfterSeconds(long afterSeconds) {
		this.afterSeconds = afterSeconds;
	}

	public FeTimeUnit getAfterDisplayUnit() {
		return afterDisplayUnit;
	}

	public void setAfterDisplayUnit(FeTimeUnit afterDisplayUnit) {
		this.afterDisplayUnit = afterDisplayUnit;
	}

	public long getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	public FeTimeUnit getDurationDisplayUnit() {
		return durationDisplayUnit;
	}

	public void setDurationDisplayUnit(FeTimeUnit durationDisplayUnit) {
		this.durationDisplayUnit = durationDisplayUnit;
	}

	/**
	 * Returns afterSeconds expressed in the display unit, truncated toward zero: 5400 seconds
	 * gives 1 with HOURS and 90 with MINUTES. A null display unit makes the switch throw
	 * NullPointerException.
	 */
	public long getAfterInSeconds() {
		return switch (afterDisplayUnit) {
			case SECONDS -> Duration.ofSeconds(afterSeconds).toSeconds();
			case MINUTES -> Duration.ofSeconds(afterSeconds).toMinutes();
			case HOURS -> Duration.ofSeconds(afterSeconds).toHours();
			case DAYS -> Duration.ofSeconds(afterSeconds).toDays();
		};
	}

	/**
	 * Same conversion for durationSeconds and its unit; for example 172800 seconds with DAYS gives
	 * 2.
	 */
	public long getDurationInSeconds() {
		return switch (durationDisplayUnit) {
			case SECONDS -> Duration.ofSeconds(durationSeconds).toSeconds();
			case MINUTES -> Duration.ofSeconds(durationSeconds).toMinutes();
			case HOURS -> Duration.ofSeconds(durationSeconds).toHours();
			case DAYS -> Duration.ofSeconds(durationSeconds).toDays();
		};
	}
}
