/*
 * Maps the fields of an SmbJobSource to JSON keys and back: the shared job source keys plus
 * domain, hostname, shareName and username. fromEntries walks key/value pairs, such as a
 * JsonObject, and calls the matching setter on the object passed in. toJson and toMap go the other
 * way and write each non-null field into a map. The shared keys repeat those in
 * FeJobSourceBaseConverter, so SMB sources carry a new shared field only if it is also listed
 * here.
 */
package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeJobSourceSmbConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Ignores unknown keys and silently skips a value of the wrong JSON type, so that field keeps
   * whatever it held before the call.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> entries, SmbJobSource obj) {
    for (Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "connectionError":
          if (entry.getValue() instanceof String) {
            obj.setConnectionError((String)entry.getValue());
          }
          break;
        case "connectionState":
          if (entry.getValue() instanceof String) {
            obj.setConnectionState(FeJobSourceConnectionState.deserialize((String)entry.getValue()));
          }
          break;
        case "description":
          if (entry.getValue() instanceof String) {
            obj.setDescription((String)entry.getValue());
          }
          break;
        // domain, hostname, shareName and username are the keys this converter has beyond the
        // shared set, and each must be a JSON string.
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
        case "id":
          if (entry.getValue() instanceof String) {
            obj.setId((String)entry.getValue());
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            obj.setName((String)entry.getValue());
          }
          break;
        case "shareName":
          if (entry.getValue() instanceof String) {
            obj.setShareName((String)entry.getValue());
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            obj.setType(FeJobSourceType.deserialize((String)entry.getValue()));
          }
          break;
        case "usage":
          // Accepts any number and narrows it with intValue, so 7.8 becomes 7.
          if (entry.getValue() instanceof Number) {
            obj.setUsage(((Number)entry.getValue()).intValue());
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

  public static void toJson(SmbJobSource obj, JsonObject json) {
    // Puts keys into the JsonObject's own backing map, replacing existing keys of the same name
    // and keeping the rest.
    toMap(obj, json.getMap());
  }

  /**
   * Writes keys in alphabetical order and omits null fields, so usage is the only key that is
   * always present.
   */
  public static void toMap(SmbJobSource obj, Map<String, Object> json) {
    if (obj.getConnectionError() != null) {
      json.put("connectionError", obj.getConnectionError());
    }
    if (obj.getConnectionState() != null) {
      json.put("connectionState", FeJobSourceConnectionState.serialize(obj.getConnectionState()));
    }
    if (obj.getDescription() != null) {
      json.put("description", obj.getDescription());
    }
    if (obj.getDomain() != null) {
      json.put("domain", obj.getDomain());
    }
    if (obj.getHostname() != null) {
      json.put("hostname", obj.getHostname());
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    if (obj.getName() != null) {
      json.put("name", obj.getName());
    }
    if (obj.getShareName() != null) {
      json.put("shareName", obj.getShareName());
    }
    if (obj.getType() != null) {
      json.put("type", FeJobSourceType.serialize(obj.getType()));
    }
    // Needs no null check because the getter returns a primitive int.
    json.put("usage", obj.getUsage());
    if (obj.getUsername() != null) {
      json.put("username", obj.getUsername());
    }
  }
}
