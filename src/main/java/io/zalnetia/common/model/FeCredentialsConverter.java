/*
 * Copies FeCredentials fields to and from JSON under the keys email, secret and ssoCode, using the
 * same names in both directions so a written object reads back unchanged.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.FeCredentials}.
 *
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.FeCredentials} original class using Vert.x codegen.
 */
public class FeCredentialsConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Walks every entry once and ignores unknown keys; a known key whose value is not a String is
   * skipped without error, so that field keeps its prior value.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, FeCredentials obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "email":
          if (member.getValue() instanceof String) {
            obj.setEmail((String)member.getValue());
          }
          break;
        case "secret":
          if (member.getValue() instanceof String) {
            obj.setSecret((String)member.getValue());
          }
          break;
        case "ssoCode":
          if (member.getValue() instanceof String) {
            obj.setSsoCode((String)member.getValue());
          }
          break;
      }
    }
  }

  /**
   * Puts entries into json's backing map, so they appear in json directly; a null field is left
   * out rather than written as a JSON null.
   */
  public static void writeJson(FeCredentials obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(FeCredentials obj, Map<String, Object> map) {
    if (obj.getEmail() != null) {
      map.put("email", obj.getEmail());
    }
    if (obj.getSecret() != null) {
      map.put("secret", obj.getSecret());
    }
    if (obj.getSsoCode() != null) {
      map.put("ssoCode", obj.getSsoCode());
    }
  }
}
