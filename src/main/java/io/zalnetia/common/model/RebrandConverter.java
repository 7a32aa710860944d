/*
 * Maps the four string fields of Rebrand to and from JSON, each under a key equal to its field
 * name.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.Rebrand}. NOTE: This
 * class has been automatically generated from the
 * {@link io.zalnetia.common.model.Rebrand} original class using Vert.x codegen.
 */
public class RebrandConverter {

	private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
	private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

	/**
	 * Walks the entries once. The switch matches keys exactly, so a differently cased key such as
	 * LogoUrl is ignored, and so are non-string values. If the iterable yields a key twice, the
	 * later value overwrites the earlier one.
	 */
	public static void fillFromJson(Iterable<Map.Entry<String, Object>> json, Rebrand obj) {
		for (Map.Entry<String, Object> member : json) {
			switch (member.getKey()) {
			case "logoUrl":
				if (member.getValue() instanceof String) {
					obj.setLogoUrl((String) member.getValue());
				}
				break;
			case "primaryColor":
				if (member.getValue() instanceof String) {
					obj.setPrimaryColor((String) member.getValue());
				}
				break;
			case "rebrandId":
				if (member.getValue() instanceof String) {
					obj.setRebrandId((String) member.getValue());
				}
				break;
			case "secondaryColor":
				if (member.getValue() instanceof String) {
					obj.setSecondaryColor((String) member.getValue());
				}
				break;
			}
		}
	}

	/**
	 * Puts entries straight into the JsonObject's backing map, so an existing key is overwritten
	 * and other keys are kept.
	 */
	public static void fillFromJson(Rebrand obj, JsonObject json) {
		fillMap(obj, json.getMap());
	}

	public static void fillMap(Rebrand obj, Map<String, Object> map) {
		if (obj.getLogoUrl() != null) {
			map.put("logoUrl", obj.getLogoUrl());
		}
		if (obj.getPrimaryColor() != null) {
			map.put("primaryColor", obj.getPrimaryColor());
		}
		if (obj.getRebrandId() != null) {
			map.put("rebrandId", obj.getRebrandId());
		}
		if (obj.getSecondaryColor() != null) {
			map.put("secondaryColor", obj.getSecondaryColor());
		}
	}
}
