/*
 * Maps a sync schedule's flat fields to JSON and back; on write it also nests each child
 * schedule's own toJson output, while reading those children is left to the SyncJobSchedule
 * constructor.
 */
package io.zalnetia.common.model.jobScheduling;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link SyncJobSchedule}.
 *
 * NOTE: This class has been automatically generated from the {@link SyncJobSchedule} original class using Vert.x codegen.
 */
public class SyncJobScheduleConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Handles only isEnabled, isReconcileOnStartup and type; the firstCopySchedule and
   * reconciliationSchedule keys fall through untouched.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, SyncJobSchedule obj) {
      for (java.util.Map.Entry<String, Object> entry : entries) {
        switch (entry.getKey()) {
          case "isEnabled":
            if (entry.getValue() instanceof Boolean) {
              obj.setEnabled((Boolean)entry.getValue());
            }
            break;
          case "isReconcileOnStartup":
            if (entry.getValue() instanceof Boolean) {
              obj.setReconcileOnStartup((Boolean)entry.getValue());
            }
            break;
          case "type":
            if (entry.getValue() instanceof String) {
              obj.setType(FeJobSchedulingType.deserialize((String)entry.getValue()));
            }
            break;
        }
      }
  }

  public static void writeJson(SyncJobSchedule obj, JsonObject md) {
    writeMap(obj, md.getMap());
  }

  /**
   * isEnabled and isReconcileOnStartup are always written, the latter as false when the field is
   * null; the children and type are left out when null.
   */
  public static void writeMap(SyncJobSchedule obj, Map<String, Object> md) {
    if (obj.getFirstCopySchedule() != null) {
      // The child's toJson includes its type string, which the SyncJobSchedule constructor uses to
      // pick the subclass when reading the JSON back.
      md.put("firstCopySchedule", obj.getFirstCopySchedule().toJson());
    }
      md.put("isEnabled", obj.isEnabled());
    md.put("isReconcileOnStartup", obj.isReconcileOnStartup());
    if (obj.getReconciliationSchedule() != null) {
      md.put("reconciliationSchedule", obj.getReconciliationSchedule().toJson());
    }
    if (obj.getType() != null) {
      md.put("type", FeJobSchedulingType.serialize(obj.getType()));
    }
  }
}
