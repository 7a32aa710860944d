/*
 * Translates an SmbConfig to and from JSON key-value pairs, using the property names as keys.
 * fillFromEntries feeds matching String values to the setters. writeToJson passes the target
 * JsonObject's backing map to writeToMap, which adds a key for each non-null property.
 */
package io.zalnetia.common.model.privateNode;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.privateNode.SmbConfig}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.privateNode.SmbConfig} original class using Vert.x codegen.
 */
public class SmbConfigConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Only the five known keys with String values are applied. Anything else, including JSON null or
   * a number given for hostname, is skipped, so a partial JSON object updates just the fields it
   * names.
   */
  public static void fillFromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, SmbConfig obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "domain":
          if (entry.getValue() instanceof String) {
            obj.setDomain((String)entry.getValue());
          }
          break;
        case "hostname":
          if (entry.getValue() instanceof String) {
            obj.setHostname((String)entry.getValue());
          }
          break;
        case "password":
          if (entry.getValue() instanceof String) {
            obj.setPassword((String)entry.getValue());
          }
          break;
        case "shareName":
          if (entry.getValue() instanceof String) {
            obj.setShareName((String)entry.getValue());
          }
          break;
        case "username":
          if (entry.getValue() instanceof String) {
            obj.setUsername((String)entry.getValue());
          }
          break;
      }
    }
  }

  public static void writeToJson(SmbConfig obj, JsonObject json) {
    writeToMap(obj, (java.util.Map<String, Object>)json.getMap());
  }

  /**
   * The password is written as a plain string like the other fields. A null password produces no
   * key at all rather than a JSON null.
   */
  public static void writeToMap(SmbConfig obj, java.util.Map<String, Object> json) {
    if (obj.getDomain() != null) {
      json.put("domain", obj.getDomain());
    }
    if (obj.getHostname() != null) {
      json.put("hostname", obj.getHostname());
    }
    if (obj.getPassword() != null) {
      json.put("password", obj.getPassword());
    }
    if (obj.getShareName() != null) {
      json.put("shareName", obj.getShareName());
    }
    if (obj.getUsername() != null) {
      json.put("username", obj.getUsername());
    }
  }
}
