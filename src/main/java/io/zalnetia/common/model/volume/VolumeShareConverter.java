/*
 * Converts a VolumeShare to and from JSON. Only the name and path keys are read or written, and
 * each must hold a string.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.volume.VolumeShare}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.volume.VolumeShare} original class using Vert.x codegen.
 */
public class VolumeShareConverter {

	 private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
	 private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

	 /**
	  * Unknown keys are ignored. If a key appears more than once in the entries, the last string
	  * value wins.
	  */
	 public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, VolumeShare obj) {
		  for (java.util.Map.Entry<String, Object> member : json) {
				switch (member.getKey()) {
					case "name":
						 // A non-string value, such as a number or null, leaves the field
						 // unchanged.
						 if (member.getValue() instanceof String) {
							  obj.setName((String)member.getValue());
						 }
						 break;
					case "path":
						 if (member.getValue() instanceof String) {
							  obj.setPath((String)member.getValue());
						 }
						 break;
				}
		  }
	 }

	 public static void toJson(VolumeShare obj, JsonObject json) {
		  toJson(obj, json.getMap());
	 }

	 /**
	  * A null field is left out rather than written as JSON null. A share with neither field set
	  * produces {}.
	  */
	 public static void toJson(VolumeShare obj, java.util.Map<String, Object> json) {
		  if (obj.getName() != null) {
				json.put("name", obj.getName());
		  }
		  if (obj.getPath() != null) {
				json.put("path", obj.getPath());
		  }
	 }
}
