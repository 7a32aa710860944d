/*
 * Maps FeInterfaceConfigPatch to and from JSON with the same keys as the full configuration, but
 * every field is optional. populate reads only domains, isEnabled and ssl. Scope is resolved by
 * the patch's JSON constructor, because its concrete class depends on the type key.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class FeInterfaceConfigPatchConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeInterfaceConfigPatch interfaceConfig) {
    for (var member : json) {
      switch (member.getKey()) {
        case "domains":
          if (member.getValue() instanceof JsonArray) {
            // Only string items are kept, so ["a", 2] becomes ["a"]. An empty array gives an empty
            // list, which still counts as set.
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
        case "ssl":
          if (member.getValue() instanceof JsonObject) {
            // Here ssl is read as SslSettings, whereas the full configuration reads FeSslSettings.
            interfaceConfig.setSsl(new SslSettings((JsonObject) member.getValue()));
          }
          break;
      }
    }
  }

  public static void toJson(FeInterfaceConfigPatch obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(FeInterfaceConfigPatch obj, Map<String, Object> json) {
    // Each field is written only when non-null, so a patch holding just enabled=false gives
    // {"isEnabled":false}.
    if (obj.getDomains() != null) {
      JsonArray json_domains = new JsonArray();
      obj.getDomains().forEach(value -> json_domains.add(value));
      json.put("domains", json_domains);
    }
    if (obj.getEnabled() != null) {
      json.put("isEnabled", obj.getEnabled());
    }
    if (obj.getScope() != null) {
      json.put("scope", obj.getScope().toJson());
    }
    if (obj.getSsl() != null) {
      json.put("ssl", obj.getSsl().toJson());
    }
  }
}
