/*
 * Holds one time-of-day range as two "HH:mm"-style strings. It is turned to and from JSON by
 * DisabledTimeRangeConverter under the keys disabledFromTime and disabledToTime. Ranges sort by
 * start time only, through LocalTime parsing.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.LocalTime;

@DataObject(generateConverter = true)
public class DisabledTimeRange implements Comparable {

	private String fromTime;
	private String toTime;

	public DisabledTimeRange(String fromTime, String toTime) {
		// Two empty strings become "00:00" to "00:00", which toString shows as "whole day". If
		// only one string is empty, both are kept as given.
		if(fromTime.isEmpty() && toTime.isEmpty()){
			this.fromTime="00:00";
			this.toTime="00:00";
		}else {
			this.fromTime = fromTime;
			this.toTime = toTime;
		}
	}

	/**
	 * Fields the JSON lacks stay null.
	 */
	public DisabledTimeRange(JsonObject json) {
		DisabledTimeRangeConverter.fromJson(json, this);
	}
	public JsonObject toJson(){
		JsonObject json = new JsonObject();
		DisabledTimeRangeConverter.toJson(this,json);
		return json;
	}

	public String getFromTime() {
		return fromTime;
	}

	public void setFromTime(String fromTime) {
		this.fromTime = fromTime;
	}

	public String getToTime() {
		return toTime;
	}

	public void setToTime(String toTime) {
		this.toTime = toTime;
	}

	public void writeTo(TextTable table) {
		// Writes the raw range, so a whole-day range appears as "00:00 - 00:00" rather than "whole
		// day".
		table.addCell(this.fromTime + " - " + this.toTime);
	}

	@Override
	public String toString() {
		if (fromTime.equals("00:00") && toTime.equals("00:00")) {
			return "whole day";
		} else {
			return this.fromTime + " - " +  this.toTime;
		}
	}

	public int compareStartTime(DisabledTimeRange other){
		// LocalTime.parse needs ISO form, so "08:30" works but "8:30" throws
		// DateTimeParseException. For example, "08:00" against "13:30" gives a negative result.
		// Ranges with equal starts compare as 0 whatever their end times.
		LocalTime timeFrom = LocalTime.parse(this.fromTime);
		LocalTime otherFrom = LocalTime.parse(other.fromTime);
		return timeFrom.compareTo(otherFrom);

	}

	@Override
	public int compareTo(Object o) {
		// Any other type of argument throws ClassCastException.
		DisabledTimeRange disabledTimeRange = (DisabledTimeRange) o;
		return compareStartTime(disabledTimeRange);
	}
}
