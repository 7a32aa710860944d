/*
 * Converts a VolumeConfig to and from a flat JSON object whose key names differ from the config's
 * property names. readEntries and writeMap use the same ten pairings in opposite directions, so a
 * value read from a key is written back under that same key. The pairings are: accessibilityType
 * to accessibility, airGapScheduleList to volumes, bypassFsAccess to hidden, driveName to name,
 * enabledInterfaces to interfaceIds, isCustomMounting to readOnly, isMountAsDrive to enabled,
 * mountPoint to path, smbMoveShares to deletable, and useDefaultFsMountPoint to archived.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.FeVolumeAccessibilityType;
import io.zalnetia.common.model.volume.WeekDaySchedule;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class VolumeSettingsConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, VolumeConfig config) {
    // Unknown keys, and values of the wrong type, are skipped and leave the matching config
    // property as it was.
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "accessibilityType":
          if (entry.getValue() instanceof String) {
            // The string becomes a FeVolumeAccessibilityType through deserialize, and serialize
            // reverses this on output.
            config.setAccessibility(FeVolumeAccessibilityType.deserialize((String)entry.getValue()));
          }
          break;
        case "airGapScheduleList":
          if (entry.getValue() instanceof JsonArray) {
            // The schedules from "airGapScheduleList" go into the config's volumes property as a
            // new list. Items that are not JSON objects are dropped.
            final ArrayList<WeekDaySchedule> list = new ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach(item -> {
              if (item instanceof JsonObject) 
                list.add(new WeekDaySchedule((JsonObject)item));
            });
            config.setVolumes(list);
          }
          break;
        case "bypassFsAccess":
          // Only a real Boolean is taken, so "bypassFsAccess": "true" written as a string leaves
          // hidden unchanged.
          if (entry.getValue() instanceof Boolean) {
            config.setHidden((Boolean)entry.getValue());
          }
          break;
        case "driveName":
          if (entry.getValue() instanceof String) {
            config.setName((String)entry.getValue());
          }
          break;
        case "enabledInterfaces":
          if (entry.getValue() instanceof JsonArray) {
            final ArrayList<FeInterfaceId> list = new ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach(item -> {
              // Each string item is passed to FeInterfaceId.deserialize. Non-string items are
              // dropped, so ["a", 1] gives one id.
              if (item instanceof String) 
                list.add(FeInterfaceId.deserialize((String)item));
            });
            config.setInterfaceIds(list);
          }
          break;
        case "isCustomMounting":
          if (entry.getValue() instanceof Boolean) {
            config.setReadOnly((Boolean)entry.getValue());
          }
          break;
        case "isMountAsDrive":
          if (entry.getValue() instanceof Boolean) {
            config.setEnabled((Boolean)entry.getValue());
          }
          break;
        case "mountPoint":
          if (entry.getValue() instanceof String) {
            config.setPath((String)entry.getValue());
          }
          break;
        case "smbMoveShares":
          if (entry.getValue() instanceof Boolean) {
            config.setDeletable((Boolean)entry.getValue());
          }
          break;
        case "useDefaultFsMountPoint":
          if (entry.getValue() instanceof Boolean) {
            config.setArchived((Boolean)entry.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(VolumeConfig config, JsonObject out) {
    writeMap(config, out.getMap());
  }

  /**
   * Each property is written only when it is non-null. The is-prefixed getters return wrapper
   * objects, so an unset flag omits its key instead of writing false.
   */
  public static void writeMap(VolumeConfig config, Map<String, Object> map) {
    if (config.getAccessibility() != null) {
      map.put("accessibilityType", FeVolumeAccessibilityType.serialize(config.getAccessibility()));
    }
    if (config.getVolumes() != null) {
      final JsonArray array = new JsonArray();
      config.getVolumes().forEach(item -> array.add(item.toJson()));
      map.put("airGapScheduleList", array);
    }
    if (config.isHidden() != null) {
      map.put("bypassFsAccess", config.isHidden());
    }
    if (config.getName() != null) {
      map.put("driveName", config.getName());
    }
    if (config.getInterfaceIds() != null) {
      final JsonArray array = new JsonArray();
      // Each interface id is turned back into a string with FeInterfaceId.serialize, matching the
      // deserialize used on input.
      config.getInterfaceIds().forEach(item -> array.add(FeInterfaceId.serialize(item)));
      map.put("enabledInterfaces", array);
    }
    if (config.isReadOnly() != null) {
      map.put("isCustomMounting", config.isReadOnly());
    }
    if (config.isEnabled() != null) {
      map.put("isMountAsDrive", config.isEnabled());
    }
    if (config.getPath() != null) {
      map.put("mountPoint", config.getPath());
    }
    if (config.isDeletable() != null) {
      map.put("smbMoveShares", config.isDeletable());
    }
    if (config.isArchived() != null) {
      map.put("useDefaultFsMountPoint", config.isArchived());
    }
  }
}
