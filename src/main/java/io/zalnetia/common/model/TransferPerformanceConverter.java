/*
 * Copies TransferPerformance fields to and from Vert.x JSON. Reading dispatches on each key and
 * applies a value only if it has the expected type: any Number becomes a double, the bottleneck
 * string goes through FeBottleneckKind.deserialize, and credits through CreditLimits' JSON
 * constructor. Writing always emits the seven double fields and emits bottleneck and credits only
 * when they are non-null.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.TransferPerformance}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.TransferPerformance} original class using Vert.x codegen.
 */
public class TransferPerformanceConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Unknown keys are ignored and values of the wrong type are skipped silently. Because any Number
   * subtype is accepted, an integer 5 in JSON becomes 5.0.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, TransferPerformance obj) {
    for (java.util.Map.Entry<String, Object> entry_ : entries) {
      switch (entry_.getKey()) {
        case "bottleneck": {
          // Only a string value is handed to deserialize. A JSON null or a non-string value leaves
          // bottleneck untouched.
          if (entry_.getValue() instanceof String) {
            obj.setBottleneck(FeBottleneckKind.deserialize((String)entry_.getValue()));
          }
          break;
        }
        case "bytesPerFile": {
          if (entry_.getValue() instanceof Number) {
            obj.setBytesPerFile(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
        case "copyThroughput": {
          if (entry_.getValue() instanceof Number) {
            obj.setCopyThroughput(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
        case "creditWaitUtil": {
          if (entry_.getValue() instanceof Number) {
            obj.setCreditWaitUtil(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
        // The nested object becomes a new CreditLimits, so a later change to the source JSON does
        // not reach this object through that JSON object.
        case "credits": {
          if (entry_.getValue() instanceof JsonObject) {
            obj.setCredits(new CreditLimits((JsonObject)entry_.getValue()));
          }
          break;
        }
        case "filesPerSecond": {
          if (entry_.getValue() instanceof Number) {
            obj.setFilesPerSecond(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
        case "peakCopyThroughput": {
          if (entry_.getValue() instanceof Number) {
            obj.setPeakCopyThroughput(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
        case "pureReadUtil": {
          if (entry_.getValue() instanceof Number) {
            obj.setPureReadUtil(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
        case "writeUtil": {
          if (entry_.getValue() instanceof Number) {
            obj.setWriteUtil(((Number)entry_.getValue()).doubleValue());
          }
          break;
        }
      }
    }
  }

  /**
   * Fills the map behind the given JsonObject, so the caller's object receives the entries
   * directly.
   */
  public static void populateJson(TransferPerformance obj, JsonObject json) {
    populateMap(obj, json.getMap());
  }

  /**
   * Primitive doubles cannot be null, so they are always written, even when zero, and an unset
   * field reads back as 0.0. Bottleneck and credits are omitted when null, so a round trip leaves
   * them null instead of writing JSON null.
   */
  public static void populateMap(TransferPerformance obj, Map<String, Object> json) {
    if (obj.getBottleneck() != null) {
      json.put("bottleneck", FeBottleneckKind.serialize(obj.getBottleneck()));
    }
    json.put("bytesPerFile", obj.getBytesPerFile());
    json.put("copyThroughput", obj.getCopyThroughput());
    json.put("creditWaitUtil", obj.getCreditWaitUtil());
    if (obj.getCredits() != null) {
      json.put("credits", obj.getCredits().toJson());
    }
    json.put("filesPerSecond", obj.getFilesPerSecond());
    json.put("peakCopyThroughput", obj.getPeakCopyThroughput());
    json.put("pureReadUtil", obj.getPureReadUtil());
    json.put("writeUtil", obj.getWriteUtil());
  }
}
