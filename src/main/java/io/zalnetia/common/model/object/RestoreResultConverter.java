/*
 * Converts RestoreResult to and from JSON under the keys conflicts, failed, filesRestored,
 * foldersRestored and skipped. readEntries builds a fresh ArrayList from each JSON array, keeping
 * only string elements, and passes it to the matching setter. writeMap copies each list into a new
 * JsonArray and always writes both counts.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class RestoreResultConverter {
  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, RestoreResult obj) {
    java.util.Iterator<java.util.Map.Entry<String, Object>> iter = jsonEntries.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Object> member = iter.next();
      // Keys must match exactly. Unknown keys, and values of the wrong type, leave the matching
      // field as it was.
      switch (member.getKey()) {
        case "conflicts":
          // A value that is not a JsonArray, including JSON null, skips this key, so the existing
          // list stays in place.
          if (member.getValue() instanceof JsonArray) {
            java.util.ArrayList<java.lang.String> list = new java.util.ArrayList<java.lang.String>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              // Non-string elements are dropped without notice, so ["a", 5, "b"] yields ["a",
              // "b"].
              if (item instanceof String)
                list.add((String)item);
            });
            // The setter replaces the current list with the new one rather than appending to it.
            obj.setConflicts(list);
          }
          break;
        case "failed":
          if (member.getValue() instanceof JsonArray) {
            java.util.ArrayList<java.lang.String> list = new java.util.ArrayList<java.lang.String>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              if (item instanceof String)
                list.add((String)item);
            });
            obj.setFailed(list);
          }
          break;
        case "filesRestored":
          // Any Number is accepted and narrowed with longValue, so a fractional 2.9 is stored as
          // 2.
          if (member.getValue() instanceof Number) {
            obj.setFilesRestored(((Number)member.getValue()).longValue());
          }
          break;
        case "foldersRestored":
          if (member.getValue() instanceof Number) {
            obj.setFoldersRestored(((Number)member.getValue()).longValue());
          }
          break;
        case "skipped":
          if (member.getValue() instanceof JsonArray) {
            java.util.ArrayList<java.lang.String> list = new java.util.ArrayList<java.lang.String>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              if (item instanceof String)
                list.add((String)item);
            });
            obj.setSkipped(list);
          }
          break;
      }
    }
  }

  public static void writeJson(RestoreResult obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(RestoreResult obj, Map<String, Object> json) {
    // RestoreResult keeps its lists non-null, so this array is written even when empty. Copying
    // into a new JsonArray means later changes to the list do not reach the JSON.
    if (obj.getConflicts() != null) {
      JsonArray array = new JsonArray();
      obj.getConflicts().forEach(item -> array.add(item));
      json.put("conflicts", array);
    }
    if (obj.getFailed() != null) {
      JsonArray array = new JsonArray();
      obj.getFailed().forEach(item -> array.add(item));
      json.put("failed", array);
    }
    // The counts are primitives with no null state, so they are always written, 0 included.
    json.put("filesRestored", obj.getFilesRestored());
    json.put("foldersRestored", obj.getFoldersRestored());
    if (obj.getSkipped() != null) {
      JsonArray array = new JsonArray();
      obj.getSkipped().forEach(item -> array.add(item));
      json.put("skipped", array);
    }
  }
}
