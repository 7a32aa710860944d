/*
 * Copies the "types" member between JSON and a ProgressTypeSet. fromJson rebuilds the whole set
 * from a JSON array of strings, and toJson writes the set back as an array of serialized strings.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter for {@link ProgressTypeSet}.
 */
public class ProgressTypeSetConverter {

	 private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
	 private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

	 public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, ProgressTypeSet obj) {
		  for (java.util.Map.Entry<String, Object> member : json) {
				switch (member.getKey()) {
					case "types":
						 // A value that is not a JsonArray is skipped, so the set already held by
						 // obj stays as it was.
						 if (member.getValue() instanceof JsonArray) {
							  // The LinkedHashSet keeps the order elements first appear in and
							  // drops repeats. Non-string items are skipped.
							  java.util.LinkedHashSet<FeUserActionProgressType> list =  new java.util.LinkedHashSet<>();
							  ((Iterable<Object>)member.getValue()).forEach( item -> {
								  if (item instanceof String) {
									  list.add(FeUserActionProgressType.deserialize((String) item));
							  }
							  });
							  obj.setTypes(list);
						 }
						 break;
				}
		  }
	 }

	 public static void toJson(ProgressTypeSet obj, JsonObject json) {
		  // JsonObject.getMap exposes the object's backing map, so entries put there land in json.
		  toJson(obj, json.getMap());
	 }

	 public static void toJson(ProgressTypeSet obj, java.util.Map<String, Object> json) {
		  // A null set leaves out the "types" key entirely, instead of writing an empty array.
		  if (obj.getTypes() != null) {
			  JsonArray array = new JsonArray();
			  obj.getTypes().forEach(item -> array.add(FeUserActionProgressType.serialize(item)));
			  json.put("types", array);
		  }
	 }
}
