/*
 * Maps every FeJobRunDetails field to a JSON key of the same name, except the two flags, which use
 * the keys isErrorLogAvailable and isSuccessLogAvailable. Reading is tolerant and partial. Writing
 * always emits all sixteen keys, because the fields are primitives and cannot be null.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.FeJobRunDetails}.
 *
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.FeJobRunDetails} original class using Vert.x codegen.
 */
public class FeJobRunDetailsConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Each known key whose value is a Number is narrowed with longValue, so 2.9 becomes 2, and a
   * value outside the long range does not fail but is converted as Number.longValue defines. A
   * flag key is applied only when its value is a Boolean. Unknown keys and values of the wrong
   * type are skipped, leaving the field unchanged.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, FeJobRunDetails obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "doneActions":
          // For example, {"doneActions": 5} sets doneActions to 5 and leaves every other counter
          // at its current value.
          if (member.getValue() instanceof Number) {
            obj.setDoneActions(((Number)member.getValue()).longValue());
          }
          break;
        case "doneCopies":
          if (member.getValue() instanceof Number) {
            obj.setDoneCopies(((Number)member.getValue()).longValue());
          }
          break;
        case "doneCreations":
          if (member.getValue() instanceof Number) {
            obj.setDoneCreations(((Number)member.getValue()).longValue());
          }
          break;
        case "doneDeletions":
          if (member.getValue() instanceof Number) {
            obj.setDoneDeletions(((Number)member.getValue()).longValue());
          }
          break;
        case "doneRenames":
          if (member.getValue() instanceof Number) {
            obj.setDoneRenames(((Number)member.getValue()).longValue());
          }
          break;
        case "doneSize":
          if (member.getValue() instanceof Number) {
            obj.setDoneSize(((Number)member.getValue()).longValue());
          }
          break;
        case "errors":
          if (member.getValue() instanceof Number) {
            obj.setErrors(((Number)member.getValue()).longValue());
          }
          break;
        // The JSON key carries an is prefix that the field and setter lack; writeMap uses the same
        // key, so renaming the key means changing it in both places.
        case "isErrorLogAvailable":
          if (member.getValue() instanceof Boolean) {
            obj.setErrorLogAvailable((Boolean)member.getValue());
          }
          break;
        case "isSuccessLogAvailable":
          if (member.getValue() instanceof Boolean) {
            obj.setSuccessLogAvailable((Boolean)member.getValue());
          }
          break;
        case "pendingEvents":
          if (member.getValue() instanceof Number) {
            obj.setPendingEvents(((Number)member.getValue()).longValue());
          }
          break;
        case "totalActions":
          if (member.getValue() instanceof Number) {
            obj.setTotalActions(((Number)member.getValue()).longValue());
          }
          break;
        case "totalCopies":
          if (member.getValue() instanceof Number) {
            obj.setTotalCopies(((Number)member.getValue()).longValue());
          }
          break;
        case "totalCreations":
          if (member.getValue() instanceof Number) {
            obj.setTotalCreations(((Number)member.getValue()).longValue());
          }
          break;
        case "totalDeletions":
          if (member.getValue() instanceof Number) {
            obj.setTotalDeletions(((Number)member.getValue()).longValue());
          }
          break;
        case "totalRenames":
          if (member.getValue() instanceof Number) {
            obj.setTotalRenames(((Number)member.getValue()).longValue());
          }
          break;
        case "totalSize":
          if (member.getValue() instanceof Number) {
            obj.setTotalSize(((Number)member.getValue()).longValue());
          }
          break;
      }
    }
  }

  /**
   * Writes straight into json's backing map, so existing unrelated keys in json are kept.
   */
  public static void writeJson(FeJobRunDetails obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * Writes every key unconditionally, so a default object still produces all sixteen keys holding
   * 0 or false, and any existing keys with the same names in map are overwritten. Values go in as
   * boxed Long and Boolean.
   */
  public static void writeMap(FeJobRunDetails obj, Map<String, Object> map) {
    map.put("doneActions", obj.getDoneActions());
    map.put("doneCopies", obj.getDoneCopies());
    map.put("doneCreations", obj.getDoneCreations());
    map.put("doneDeletions", obj.getDoneDeletions());
    map.put("doneRenames", obj.getDoneRenames());
    map.put("doneSize", obj.getDoneSize());
    map.put("errors", obj.getErrors());
    map.put("isErrorLogAvailable", obj.isErrorLogAvailable());
    map.put("isSuccessLogAvailable", obj.isSuccessLogAvailable());
    map.put("pendingEvents", obj.getPendingEvents());
    map.put("totalActions", obj.getTotalActions());
    map.put("totalCopies", obj.getTotalCopies());
    map.put("totalCreations", obj.getTotalCreations());
    map.put("totalDeletions", obj.getTotalDeletions());
    map.put("totalRenames", obj.getTotalRenames());
    map.put("totalSize", obj.getTotalSize());
  }
}
