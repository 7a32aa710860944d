/*
 * Maps SearchFilter to and from JSON. Times travel as ISO-8601 instant strings, object ids and
 * selections as arrays, and the flags and page as plain JSON values. The merge flag uses the key
 * isMergeFolder. readEntries applies only values of the expected type, and writeMap skips every
 * null field.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class SearchFilterConverter {
  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, SearchFilter obj) {
    java.util.Iterator<java.util.Map.Entry<String, Object>> iter = jsonEntries.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Object> member = iter.next();
      // Unknown keys, and values of the wrong type, leave the filter's current field unchanged.
      switch (member.getKey()) {
        case "disambiguationPage":
          if (member.getValue() instanceof Number) {
            // intValue narrows any Number, so a fractional 3.7 becomes page 3.
            obj.setDisambiguationPage(((Number)member.getValue()).intValue());
          }
          break;
        case "exactMatch":
          if (member.getValue() instanceof Boolean) {
            obj.setExactMatch((Boolean)member.getValue());
          }
          break;
        // The JSON key keeps the is prefix while the setter is setMergeFolder. writeMap uses the
        // same key, so a round trip preserves the flag.
        case "isMergeFolder":
          if (member.getValue() instanceof Boolean) {
            obj.setMergeFolder((Boolean)member.getValue());
          }
          break;
        case "notAfter":
          if (member.getValue() instanceof String) {
            // A string that is not an ISO instant makes parse throw DateTimeParseException, which
            // stops the read partway through the entries.
            obj.setNotAfter(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "notBefore":
          if (member.getValue() instanceof String) {
            obj.setNotBefore(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "objectIds":
          if (member.getValue() instanceof JsonArray) {
            java.util.ArrayList<java.lang.String> list = new java.util.ArrayList<java.lang.String>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              if (item instanceof String)
                list.add((String)item);
            });
            // The list built here is never null, so setObjectIds' null check passes. An empty
            // array gives an empty id list.
            obj.setObjectIds(list);
          }
          break;
        case "selections":
          if (member.getValue() instanceof JsonArray) {
            java.util.ArrayList<java.lang.Integer> list = new java.util.ArrayList<java.lang.Integer>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              // Elements that are not numbers are dropped, and each number is narrowed with
              // intValue, so [1, "x", 2.5] yields [1, 2].
              if (item instanceof Number)
                list.add(((Number)item).intValue());
            });
            obj.setSelections(list);
          }
          break;
      }
    }
  }

  public static void writeJson(SearchFilter obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(SearchFilter obj, Map<String, Object> json) {
    if (obj.getDisambiguationPage() != null) {
      json.put("disambiguationPage", obj.getDisambiguationPage());
    }
    if (obj.isExactMatch() != null) {
      json.put("exactMatch", obj.isExactMatch());
    }
    if (obj.isMergeFolder() != null) {
      json.put("isMergeFolder", obj.isMergeFolder());
    }
    if (obj.getNotAfter() != null) {
      // ISO_INSTANT writes UTC with a trailing Z, the same form readEntries parses back.
      json.put("notAfter", DateTimeFormatter.ISO_INSTANT.format(obj.getNotAfter()));
    }
    if (obj.getNotBefore() != null) {
      json.put("notBefore", DateTimeFormatter.ISO_INSTANT.format(obj.getNotBefore()));
    }
    if (obj.getObjectIds() != null) {
      // Copying into a new JsonArray detaches the JSON from the filter's list.
      JsonArray array = new JsonArray();
      obj.getObjectIds().forEach(item -> array.add(item));
      json.put("objectIds", array);
    }
    if (obj.getSelections() != null) {
      JsonArray array = new JsonArray();
      obj.getSelections().forEach(item -> array.add(item));
      json.put("selections", array);
    }
  }
}
