/*
 * Copies ApiError fields to and from a Vert.x JSON object under the keys data, errorCode, message
 * and statusCode. ApiError's JSON constructor and toJson call into it, so the ServiceException
 * payload that ApiError builds has this shape.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.ApiError}. NOTE: This
 * class has been automatically generated from the
 * {@link io.zalnetia.common.model.ApiError} original class using Vert.x codegen.
 */
public class ApiErrorConverter {

	private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
	private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

	/**
	 * Unknown keys and values of the wrong JSON type are skipped, which leaves the field as it
	 * was, so a missing statusCode stays 0.
	 */
	public static void fillFromJson(Iterable<Map.Entry<String, Object>> json, ApiError obj) {
		for (Map.Entry<String, Object> member : json) {
			switch (member.getKey()) {
			case "data":
				if (member.getValue() instanceof String) {
					obj.setData((String) member.getValue());
				}
				break;
			case "errorCode":
				if (member.getValue() instanceof String) {
					obj.setErrorCode(ErrorCode.deserialize((String) member.getValue()));
				}
				break;
			case "message":
				if (member.getValue() instanceof String) {
					obj.setMessage((String) member.getValue());
				}
				break;
			case "statusCode":
				if (member.getValue() instanceof Number) {
					obj.setStatusCode(((Number) member.getValue()).intValue());
				}
				break;
			}
		}
	}

	/**
	 * Fills the JsonObject's backing map in place.
	 */
	public static void fillFromJson(ApiError obj, JsonObject json) {
		fillMap(obj, json.getMap());
	}

	/**
	 * Null fields are left out rather than written as JSON null; statusCode is a primitive, so it
	 * is always written.
	 */
	public static void fillMap(ApiError obj, Map<String, Object> map) {
		if (obj.getData() != null) {
			map.put("data", obj.getData());
		}
		if (obj.getErrorCode() != null) {
			map.put("errorCode", ErrorCode.serialize(obj.getErrorCode()));
		}
		if (obj.getMessage() != null) {
			map.put("message", obj.getMessage());
		}
		map.put("statusCode", obj.getStatusCode());
	}
}
