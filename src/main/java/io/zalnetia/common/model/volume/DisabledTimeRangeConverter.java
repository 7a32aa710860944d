/*
 * Maps a DisabledTimeRange to and from JSON. The JSON keys are disabledFromTime and
 * disabledToTime, not the field names, so JSON that uses fromTime or toTime is ignored.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.volume.DisabledTimeRange}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.volume.DisabledTimeRange} original class using Vert.x codegen.
 */
public class DisabledTimeRangeConverter {

	 private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
	 private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

	 /**
	  * Unknown keys fall through the switch. Because each key sets its own field, the order of
	  * entries does not matter.
	  */
	 public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, DisabledTimeRange obj) {
		  for (java.util.Map.Entry<String, Object> member : json) {
				switch (member.getKey()) {
					case "disabledFromTime":
						 // A value that is not a string, including JSON null, leaves the field
						 // unchanged.
						 if (member.getValue() instanceof String) {
							  obj.setFromTime((String)member.getValue());
						 }
						 break;
					case "disabledToTime":
						 if (member.getValue() instanceof String) {
							  obj.setToTime((String)member.getValue());
						 }
						 break;
				}
		  }
	 }

	 public static void toJson(DisabledTimeRange obj, JsonObject json) {
		  toJson(obj, json.getMap());
	 }

	 /**
	  * Null fields are left out instead of being written as JSON null. A range built from JSON
	  * that had neither key therefore serializes to an empty object.
	  */
	 public static void toJson(DisabledTimeRange obj, java.util.Map<String, Object> json) {
		  if (obj.getFromTime() != null) {
				json.put("disabledFromTime", obj.getFromTime());
		  }
		  if (obj.getToTime() != null) {
				json.put("disabledToTime", obj.getToTime());
		  }
	 }
}
