/*
 * Converts a VolumeMigration to and from JSON with the keys newPath, oldPath and shares. The
 * shares array is rebuilt from nested objects through the VolumeShare JSON constructor, and
 * written back with VolumeShare.toJson.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.volume.VolumeMigration}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.volume.VolumeMigration} original class using Vert.x codegen.
 */
public class VolumeMigrationConverter {

	 private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
	 private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

	 /**
	  * Keys not listed are ignored. Each listed key replaces its field, and a value of the wrong
	  * type leaves the field as it was.
	  */
	 public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, VolumeMigration obj) {
		  for (java.util.Map.Entry<String, Object> member : json) {
				switch (member.getKey()) {
					case "newPath":
						 if (member.getValue() instanceof String) {
							  obj.setNewPath((String)member.getValue());
						 }
						 break;
					case "oldPath":
						 if (member.getValue() instanceof String) {
							  obj.setOldPath((String)member.getValue());
						 }
						 break;
					case "shares":
						 if (member.getValue() instanceof JsonArray) {
							  // A fresh ArrayList replaces any existing shares. Elements keep
							  // their array order, and elements that are not objects are dropped,
							  // so ["x", {"name":"a"}] yields one share.
							  java.util.ArrayList<io.zalnetia.common.model.volume.VolumeShare> list =  new java.util.ArrayList<>();
							  ((Iterable<Object>)member.getValue()).forEach( item -> {
								  if (item instanceof JsonObject)
									  list.add(new io.zalnetia.common.model.volume.VolumeShare((JsonObject)item));
							  });
							  obj.setShares(list);
						 }
						 break;
				}
		  }
	 }

	 public static void toJson(VolumeMigration obj, JsonObject json) {
		  toJson(obj, json.getMap());
	 }

	 /**
	  * Null fields are omitted from the output. An empty shares list still writes "shares": [].
	  */
	 public static void toJson(VolumeMigration obj, java.util.Map<String, Object> json) {
		  if (obj.getNewPath() != null) {
				json.put("newPath", obj.getNewPath());
		  }
		  if (obj.getOldPath() != null) {
				json.put("oldPath", obj.getOldPath());
		  }
		  if (obj.getShares() != null) {
				JsonArray array = new JsonArray();
				// Each share is nested as its own JSON object, with the same name and path keys
				// that VolumeShare's JSON constructor reads.
				obj.getShares().forEach(item -> array.add(item.toJson()));
				json.put("shares", array);
		  }
	 }
}
