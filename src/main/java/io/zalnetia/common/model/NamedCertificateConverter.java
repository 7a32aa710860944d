/*
 * Maps NamedCertificate to and from JSON field by field, using the string keys cert and name in
 * both directions.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.NamedCertificate}. NOTE:
 * This class has been automatically generated from the
 * {@link io.zalnetia.common.model.NamedCertificate} original class using Vert.x
 * codegen.
 */
public class NamedCertificateConverter {

	private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
	private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

	/**
	 * Non-string values and unknown keys are skipped and leave the field as before; a JSON null is
	 * not a String, so it does not clear a field.
	 */
	public static void fillFromJson(Iterable<Map.Entry<String, Object>> json, NamedCertificate obj) {
		for (Map.Entry<String, Object> member : json) {
			switch (member.getKey()) {
			case "cert":
				if (member.getValue() instanceof String) {
					obj.setCert((String) member.getValue());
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

	public static void fillFromJson(NamedCertificate obj, JsonObject json) {
		fillMap(obj, json.getMap());
	}

	/**
	 * Null fields are left out of the map instead of being written as JSON null.
	 */
	public static void fillMap(NamedCertificate obj, Map<String, Object> map) {
		if (obj.getCert() != null) {
			map.put("cert", obj.getCert());
		}
		if (obj.getName() != null) {
			map.put("name", obj.getName());
		}
	}
}
