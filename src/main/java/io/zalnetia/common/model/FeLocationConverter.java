/*
 * Copies the five FeLocation strings to and from JSON under keys equal to the field names, so a
 * written location reads back into the same fields.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.FeLocation}.
 *
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.FeLocation} original class using Vert.x codegen.
 */
public class FeLocationConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * A value is applied only if it is a String; a number under id, for example, is skipped and id
   * keeps its previous value. Unknown keys are ignored, and the object is filled in place.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, FeLocation obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "city":
          if (member.getValue() instanceof String) {
            obj.setCity((String)member.getValue());
          }
          break;
        case "continent":
          if (member.getValue() instanceof String) {
            obj.setContinent((String)member.getValue());
          }
          break;
        case "country":
          if (member.getValue() instanceof String) {
            obj.setCountry((String)member.getValue());
          }
          break;
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
          }
          break;
        case "state":
          if (member.getValue() instanceof String) {
            obj.setState((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(FeLocation obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * Only non-null fields are written, so a location built with a null state gives JSON with no
   * state key, which readEntries then leaves null. Empty strings are non-null and are written.
   */
  public static void writeMap(FeLocation obj, Map<String, Object> map) {
    if (obj.getCity() != null) {
      map.put("city", obj.getCity());
    }
    if (obj.getContinent() != null) {
      map.put("continent", obj.getContinent());
    }
    if (obj.getCountry() != null) {
      map.put("country", obj.getCountry());
    }
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
    if (obj.getState() != null) {
      map.put("state", obj.getState());
    }
  }
}
