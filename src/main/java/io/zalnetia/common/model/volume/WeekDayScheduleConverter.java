/*
 * Converts a WeekDaySchedule to and from JSON. It rebuilds the interval list from nested objects
 * through the DisabledTimeRange JSON constructor, and maps the day through FeWeekDay.deserialize
 * and serialize. The nested interval objects use the keys disabledFromTime and disabledToTime.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.model.FeWeekDay;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.volume.WeekDaySchedule}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.volume.WeekDaySchedule} original class using Vert.x codegen.
 */
public class WeekDayScheduleConverter {

	 private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
	 private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

	 /**
	  * Entries may come in any order because each key sets a separate field. Unknown keys are
	  * ignored.
	  */
	 public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, WeekDaySchedule obj) {
		  for (java.util.Map.Entry<String, Object> member : json) {
				switch (member.getKey()) {
					case "airGapIntervals":
						 if (member.getValue() instanceof JsonArray) {
							  // A new list replaces any existing intervals, keeping array order.
							  // Non-object elements are skipped, and objects without the time keys
							  // give ranges with null times.
							  java.util.ArrayList<io.zalnetia.common.model.volume.DisabledTimeRange> list =  new java.util.ArrayList<>();
							  ((Iterable<Object>)member.getValue()).forEach( item -> {
								  if (item instanceof JsonObject)
									  list.add(new io.zalnetia.common.model.volume.DisabledTimeRange((JsonObject)item));
							  });
							  obj.setAirGapIntervals(list);
						 }
						 break;
					case "weekDay":
						 // A non-string weekDay value leaves the day unchanged. The day held after
						 // a string value is whatever FeWeekDay.deserialize returns for it.
						 if (member.getValue() instanceof String) {
							  obj.setWeekDay(FeWeekDay.deserialize((String)member.getValue()));
						 }
						 break;
				}
		  }
	 }

	 public static void toJson(WeekDaySchedule obj, JsonObject json) {
		  toJson(obj, json.getMap());
	 }

	 /**
	  * A null list or day is left out. An empty interval list is still written as
	  * "airGapIntervals": [].
	  */
	 public static void toJson(WeekDaySchedule obj, java.util.Map<String, Object> json) {
		  if (obj.getAirGapIntervals() != null) {
				JsonArray array = new JsonArray();
				obj.getAirGapIntervals().forEach(item -> array.add(item.toJson()));
				json.put("airGapIntervals", array);
		  }
		  if (obj.getWeekDay() != null) {
				json.put("weekDay", FeWeekDay.serialize(obj.getWeekDay()));
		  }
	 }
}
