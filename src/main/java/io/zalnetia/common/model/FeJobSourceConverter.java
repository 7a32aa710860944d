/*
 * Converts the sourceType of a FeJobSource to and from a JSON string, using
 * FeJobSourceType.deserialize and serialize, so the text form is whatever those methods define.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.location.FeJobSourceType;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.FeJobSource}.
 *
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.FeJobSource} original class using Vert.x codegen.
 */
public class FeJobSourceConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Only the sourceType key is read; other keys are ignored, and a non-string value leaves the
   * type unchanged.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, FeJobSource obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "sourceType":
          if (member.getValue() instanceof String) {
            obj.setSourceType(io.zalnetia.common.model.location.FeJobSourceType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(FeJobSource obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * A null sourceType writes no key rather than a JSON null.
   */
  public static void writeMap(FeJobSource obj, Map<String, Object> map) {
    if (obj.getSourceType() != null) {
      map.put("sourceType", FeJobSourceType.serialize(obj.getSourceType()));
    }
  }
}
