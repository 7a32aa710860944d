/*
 * Maps ExpiringIdentity to and from JSON with the keys expiresAt, id and name, storing the instant
 * as an ISO-8601 UTC string so it survives a JSON round trip.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.ExpiringIdentity}. NOTE:
 * This class has been automatically generated from the
 * {@link io.zalnetia.common.model.ExpiringIdentity} original class using Vert.x
 * codegen.
 */
public class ExpiringIdentityConverter {

	private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
	private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

	/**
	 * Unknown keys and non-string values are ignored. A string expiresAt that ISO_INSTANT cannot
	 * parse is not skipped: the parse throws a DateTimeParseException out of fillFromJson.
	 */
	public static void fillFromJson(Iterable<Map.Entry<String, Object>> json, ExpiringIdentity obj) {
		for (Map.Entry<String, Object> member : json) {
			switch (member.getKey()) {
			case "expiresAt":
				if (member.getValue() instanceof String) {
					obj.setExpiresAt(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) member.getValue())));
				}
				break;
			case "id":
				if (member.getValue() instanceof String) {
					obj.setId((String) member.getValue());
				}
				break;
			case "name":
				if (member.getValue() instanceof String) {
					obj.setName((String) member.getValue());
				}
				break;
			}
		}
	}

	public static void fillFromJson(ExpiringIdentity obj, JsonObject json) {
		fillMap(obj, json.getMap());
	}

	/**
	 * Each field is written only when non-null, and expiresAt becomes an ISO-8601 text ending in
	 * Z, the form the reader parses back.
	 */
	public static void fillMap(ExpiringIdentity obj, Map<String, Object> map) {
		if (obj.getExpiresAt() != null) {
			map.put("expiresAt", DateTimeFormatter.ISO_INSTANT.format(obj.getExpiresAt()));
		}
		if (obj.getId() != null) {
			map.put("id", obj.getId());
		}
		if (obj.getName() != null) {
			map.put("name", obj.getName());
		}
	}
}
