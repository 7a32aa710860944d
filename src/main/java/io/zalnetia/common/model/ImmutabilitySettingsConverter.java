/*
 * Maps ImmutabilitySettings to and from JSON. The two permission objects and the policy are nested
 * JSON objects built through their own JSON constructors and toJson methods, and the enabled flag
 * travels under the key isEnabled.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.ImmutabilitySettings}.
 * NOTE: This class has been automatically generated from the
 * {@link io.zalnetia.common.model.ImmutabilitySettings} original class using
 * Vert.x codegen.
 */
public class ImmutabilitySettingsConverter {

	private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
	private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

	/**
	 * A key that is absent or of the wrong type leaves its field unchanged, so after the JSON
	 * constructor a missing boolean is false and a missing nested object is null. A value under
	 * the key enabled rather than isEnabled is ignored.
	 */
	public static void fillFromJson(Iterable<Map.Entry<String, Object>> json, ImmutabilitySettings obj) {
		for (Map.Entry<String, Object> member : json) {
			switch (member.getKey()) {
			case "canConfigureByAction":
				if (member.getValue() instanceof Boolean) {
					obj.setCanConfigureByAction((Boolean) member.getValue());
				}
				break;
			case "filePermissions":
				if (member.getValue() instanceof JsonObject) {
					obj.setFilePermissions(new io.zalnetia.common.model.immutability.FeImmutability((JsonObject) member.getValue()));
				}
				break;
			case "folderPermissions":
				if (member.getValue() instanceof JsonObject) {
					obj.setFolderPermissions(new io.zalnetia.common.model.immutability.FeImmutability((JsonObject) member.getValue()));
				}
				break;
			case "isEnabled":
				if (member.getValue() instanceof Boolean) {
					obj.setEnabled((Boolean) member.getValue());
				}
				break;
			case "policyConfiguration":
				if (member.getValue() instanceof JsonObject) {
					obj.setPolicyConfiguration(new PolicyConfiguration((JsonObject) member.getValue()));
				}
				break;
			}
		}
	}

	public static void fillFromJson(ImmutabilitySettings obj, JsonObject json) {
		fillMap(obj, json.getMap());
	}

	/**
	 * Both booleans are always written; each nested object is written as its own toJson result and
	 * left out when null.
	 */
	public static void fillMap(ImmutabilitySettings obj, Map<String, Object> map) {
		map.put("canConfigureByAction", obj.isCanConfigureByAction());
		if (obj.getFilePermissions() != null) {
			map.put("filePermissions", obj.getFilePermissions().toJson());
		}
		if (obj.getFolderPermissions() != null) {
			map.put("folderPermissions", obj.getFolderPermissions().toJson());
		}
		map.put("isEnabled", obj.isEnabled());
		if (obj.getPolicyConfiguration() != null) {
			map.put("policyConfiguration", obj.getPolicyConfiguration().toJson());
		}
	}
}
