/*
 * Copies an SmbPrivateNode's nine properties to and from a JSON-style key-value form.
 * fillFromEntries walks the entries, matches each key by its exact name and calls the matching
 * setter. writeToJson hands the JsonObject's backing map to writeToMap, which puts one key for
 * each getter that returns a non-null value. The protocol and state values pass through the
 * deserialize and serialize methods of FeOnPremNodeProtocol and FePrivateNodeState, so in JSON
 * both are plain strings.
 */
package io.zalnetia.common.model.privateNode;

import io.zalnetia.common.model.FeOnPremNodeProtocol;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.privateNode.SmbPrivateNode}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.privateNode.SmbPrivateNode} original class using Vert.x codegen.
 */
public class PrivateNodeConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys other than the nine listed are skipped. A listed key whose value is not a String (a
   * number, a nested object or JSON null) leaves that property untouched rather than clearing it.
   * Because it only calls setters, filling an object that already holds values merges the entries
   * into it.
   */
  public static void fillFromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, SmbPrivateNode obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "domain":
          if (entry.getValue() instanceof String) {
            obj.setDomain((String)entry.getValue());
          }
          break;
        case "errorLog":
          if (entry.getValue() instanceof String) {
            obj.setErrorLog((String)entry.getValue());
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
        case "protocol":
          if (entry.getValue() instanceof String) {
            // The string goes to the enum type's deserialize method, and whatever that method
            // returns is stored as is.
            obj.setProtocol(FeOnPremNodeProtocol.deserialize((String)entry.getValue()));
          }
          break;
        case "shareName":
          if (entry.getValue() instanceof String) {
            obj.setShareName((String)entry.getValue());
          }
          break;
        case "state":
          if (entry.getValue() instanceof String) {
            obj.setState(FePrivateNodeState.deserialize((String)entry.getValue()));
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

  /**
   * JsonObject.getMap exposes the object's own backing map, so writeToMap's puts land directly in
   * json, and keys already in json that are not overwritten stay there.
   */
  public static void writeToJson(SmbPrivateNode obj, JsonObject json) {
    writeToMap(obj, (java.util.Map<String, Object>)json.getMap());
  }

  /**
   * Null properties are omitted rather than written as JSON null, so reading the result back with
   * fillFromEntries leaves those properties as they already were in the target object.
   */
  public static void writeToMap(SmbPrivateNode obj, java.util.Map<String, Object> json) {
    if (obj.getDomain() != null) {
      json.put("domain", obj.getDomain());
    }
    if (obj.getErrorLog() != null) {
      json.put("errorLog", obj.getErrorLog());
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
    if (obj.getProtocol() != null) {
      json.put("protocol", FeOnPremNodeProtocol.serialize(obj.getProtocol()));
    }
    if (obj.getShareName() != null) {
      json.put("shareName", obj.getShareName());
    }
    if (obj.getState() != null) {
      json.put("state", FePrivateNodeState.serialize(obj.getState()));
    }
    if (obj.getUsername() != null) {
      json.put("username", obj.getUsername());
    }
  }
}
