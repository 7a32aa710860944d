package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.PolicyConfiguration}.
 * NOTE: This class has been automatically generated from the
 * {@link io.zalnetia.common.model.PolicyConfiguration} original class using Vert.x
 * codegen.
 */
public class PolicyConfigurationConverter {

	private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
	private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

	/**
	 * Unknown keys are skipped on read, including the output-only afterForDisplay and
	 * durationForDisplay. Numbers are cut to long, so 1.9 becomes 1.
	 */
	public static void fillFromJson(Iterable<Map.Entry<String, Object>> json, PolicyConfiguration obj) {
		for (Map.Entry<String, Object> member : json) {
			switch (member.getKey()) {
			case "afterDisplayUnit":
				if (member.getValue() instanceof String) {
					obj.setAfterDisplayUnit(FeTimeUnit.deserialize((String) member.getValue()));
				}
				break;
			case "afterSeconds":
				if (member.getValue() instanceof Number) {
					obj.setAfterSeconds(((Number) member.getValue()).longValue());
				}
				break;
			case "durationDisplayUnit":
				if (member.getValue() instanceof String) {
					obj.setDurationDisplayUnit(FeTimeUnit.deserialize((String) member.getValue()));
				}
				break;
			case "durationSeconds":
				if (member.getValue() instanceof Number) {
					obj.setDurationSeconds(((Number) member.getValue()).longValue());
				}
				break;
			}
		}
	}

	public static void fillFromJson(PolicyConfiguration obj, JsonObject json) {
		fillMap(obj, json.getMap());
	}

	/**
	 * afterForDisplay and durationForDisplay hold the values converted to their display units.
	 * Both conversions switch on the unit, so each is written only when its display unit is set.
	 */
	public static void fillMap(PolicyConfiguration obj, Map<String, Object> map) {
		if (obj.getAfterDisplayUnit() != null) {
			map.put("afterDisplayUnit", FeTimeUnit.serialize(obj.getAfterDisplayUnit()));
			map.put("afterForDisplay", obj.getAfterInSeconds());
		}
		// Seconds are always written, so a zero survives a round trip.
		map.put("afterSeconds", obj.getAfterSeconds());
		if (obj.getDurationDisplayUnit() != null) {
			map.put("durationDisplayUnit", FeTimeUnit.serialize(obj.getDurationDisplayUnit()));
			map.put("durationForDisplay", obj.getDurationInSeconds());
		}
		map.put("durationSeconds", obj.getDurationSeconds());
	}
}
