/*
 * Maps FeInterfaceConfig to and from JSON, keeping the enabled flag under the key "isEnabled".
 * Scope and ssl are delegated to their own JSON constructors and toJson methods. populate ignores
 * unknown keys and mistyped values, so those fields keep whatever the object already held.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class FeInterfaceConfigConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeInterfaceConfig interfaceConfig) {
    for (var member : json) {
      switch (member.getKey()) {
        case "domains":
          // Non-string items are dropped, so ["a", 1, "b"] yields ["a", "b"]. The new list
          // replaces any domains set earlier.
          if (member.getValue() instanceof JsonArray) {
            var list = new ArrayList<String>();
            ((Iterable<Object>) member.getValue())
                .forEach(
                    item -> {
                      if (item instanceof String) {
                        list.add((String) item);
                      }
                    });
            interfaceConfig.setDomains(list);
          }
          break;
        case "isEnabled":
          if (member.getValue() instanceof Boolean) {
            interfaceConfig.setEnabled((Boolean) member.getValue());
          }
          break;
        case "scope":
          // A nested object becomes a new InterfaceSettings; any other value, including JSON null,
          // leaves scope untouched.
          if (member.getValue() instanceof JsonObject) {
            interfaceConfig.setScope(new InterfaceSettings((JsonObject) member.getValue()));
          }
          break;
        case "ssl":
          if (member.getValue() instanceof JsonObject) {
            interfaceConfig.setSsl(new FeSslSettings((JsonObject) member.getValue()));
          }
          break;
      }
    }
  }

  public static void toJson(FeInterfaceConfig obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(FeInterfaceConfig obj, Map<String, Object> json) {
    // Domains, scope and ssl are left out when null. isEnabled is always written because the field
    // is a primitive boolean.
    if (obj.getDomains() != null) {
      JsonArray json_domains = new JsonArray();
      // Builds a fresh JsonArray, so later changes to that array do not reach the object's own
      // list.
      obj.getDomains().forEach(value -> json_domains.add(value));
      json.put("domains", json_domains);
    }
    json.put("isEnabled", obj.getEnabled());
    if (obj.getScope() != null) {
      json.put("scope", obj.getScope().toJson());
    }
    if (obj.getSsl() != null) {
      json.put("ssl", obj.getSsl().toJson());
    }
  }
}
