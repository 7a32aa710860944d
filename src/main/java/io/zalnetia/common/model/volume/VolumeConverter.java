/*
 * Copies Volume fields between a Volume object and JSON, using the field names as keys. Nested
 * objects are rebuilt through their JsonObject constructors, and enums through their deserialize
 * and serialize methods. Reading covers every field except the node list, which Volume's JSON
 * constructor parses, while writing includes the nodes. The methods are package-private, matching
 * publicConverter = false on Volume.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link Volume}.
 */
public class VolumeConverter {
    private final static Base64.Decoder decoder;
    private final static Base64.Encoder encoder;

    static {
        decoder = JsonUtil.BASE64_DECODER;
        encoder = JsonUtil.BASE64_ENCODER;
    }

    /**
     * Visits every entry and dispatches on its key. Unknown keys, including "nodes", and values of
     * an unexpected JSON type are skipped, which leaves the field at whatever it held.
     */
    static void readEntries(Iterable<Map.Entry<String, Object>> iterable, Volume outInstance) {
        for (Map.Entry<String, Object> memberEntry : iterable) {
            switch (memberEntry.getKey()) {
                case "accessibilityType":
                    if (memberEntry.getValue() instanceof String) {
                        // Enum fields arrive as strings and are converted by the enum's
                        // deserialize method. A value that is not a string leaves the field
                        // unchanged.
                        outInstance.setAccessibilityType(FeVolumeAccessibilityType.deserialize((String) memberEntry.getValue()));
                    }
                    break;
                case "airGapScheduleList":
                    if (memberEntry.getValue() instanceof JsonArray) {
                        // Builds a new list from the array and keeps only object elements, so an
                        // array of two objects and a number yields two schedules.
                        java.util.ArrayList<io.zalnetia.common.model.volume.WeekDaySchedule> list = new java.util.ArrayList<>();
                        ((Iterable<Object>) memberEntry.getValue()).forEach(item -> {
                            if (item instanceof JsonObject)
                                list.add(new io.zalnetia.common.model.volume.WeekDaySchedule((JsonObject) item));
                        });
                        outInstance.setAirGapScheduleList(list);
                    }
                    break;
                case "bypassFsAccess":
                    // Only real JSON booleans are accepted, so a string such as "true" is ignored.
                    if (memberEntry.getValue() instanceof Boolean) {
                        outInstance.setBypassFsAccess((Boolean) memberEntry.getValue());
                    }
                    break;
                case "dispersion":
                    // Nested objects are rebuilt by passing the sub-object to the target class's
                    // JSON constructor.
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setDispersion(new io.zalnetia.common.model.volume.Dispersion(((JsonObject) memberEntry.getValue())));
                    }
                    break;
                case "driveName":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setDriveName((String) memberEntry.getValue());
                    }
                    break;
                case "id":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setId((String) memberEntry.getValue());
                    }
                    break;
                case "immutabilityConf":
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setImmutabilityConf(new io.zalnetia.common.model.ImmutabilitySettings(((JsonObject) memberEntry.getValue())));
                    }
                    break;
                case "interfaces":
                    if (memberEntry.getValue() instanceof JsonArray) {
                        // Filters the same way as the schedule list: non-object items are dropped,
                        // and a fresh ArrayList replaces the previous value.
                        java.util.ArrayList<io.zalnetia.common.model.volume.InterfaceConfig> list = new java.util.ArrayList<>();
                        ((Iterable<Object>) memberEntry.getValue()).forEach(item -> {
                            if (item instanceof JsonObject)
                                list.add(new io.zalnetia.common.model.volume.InterfaceConfig((JsonObject) item));
                        });
                        outInstance.setInterfaces(list);
                    }
                    break;
                case "isAccessible":
                    // The key keeps the field's "is" prefix while the setter drops it, so
                    // "isAccessible" feeds setAccessible.
                    if (memberEntry.getValue() instanceof Boolean) {
                        outInstance.setAccessible((Boolean) memberEntry.getValue());
                    }
                    break;
                case "isCustomMounting":
                    if (memberEntry.getValue() instanceof Boolean) {
                        outInstance.setCustomMounting((Boolean) memberEntry.getValue());
                    }
                    break;
                case "isMountAsDrive":
                    if (memberEntry.getValue() instanceof Boolean) {
                        outInstance.setMountAsDrive((Boolean) memberEntry.getValue());
                    }
                    break;
                case "minStorageDuration":
                    // Narrowed with intValue, so 7.9 becomes 7, and a Long outside the int range
                    // keeps only its low 32 bits.
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setMinStorageDuration(((Number) memberEntry.getValue()).intValue());
                    }
                    break;
                case "mountPoint":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setMountPoint((String) memberEntry.getValue());
                    }
                    break;
                case "name":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setName((String) memberEntry.getValue());
                    }
                    break;
                // The S3 and immutability sub-objects are read the same way. Volume.toString skips
                // their sections when these stay null.
                case "s3Conf":
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setS3Conf(new io.zalnetia.common.model.BucketFeatures(((JsonObject) memberEntry.getValue())));
                    }
                    break;
                case "state":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setState(FeVolumeState.deserialize((String) memberEntry.getValue()));
                    }
                    break;
                case "template":
                    // Template, trash, usage and versioning settings are each replaced by a newly
                    // built object and never merged into an existing one.
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setTemplate(new io.zalnetia.common.model.volume.Label(((JsonObject) memberEntry.getValue())));
                    }
                    break;
                case "trashConf":
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setTrashConf(new io.zalnetia.common.model.TrashRetentionPolicy(((JsonObject) memberEntry.getValue())));
                    }
                    break;
                case "usage":
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setUsage(new io.zalnetia.common.model.volume.VolumeUsage(((JsonObject) memberEntry.getValue())));
                    }
                    break;
                case "useDefaultFsMountPoint":
                    if (memberEntry.getValue() instanceof Boolean) {
                        outInstance.setUseDefaultFsMountPoint((Boolean) memberEntry.getValue());
                    }
                    break;
                case "versioningConf":
                    if (memberEntry.getValue() instanceof JsonObject) {
                        outInstance.setVersioningConf(new io.zalnetia.common.model.VersionsInfo(((JsonObject) memberEntry.getValue())));
                    }
                    break;
            }
        }
    }

    /**
     * Writes through the JsonObject's backing map, so the caller's object receives the entries.
     */
    static void writeJson(Volume obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    /**
     * Primitive fields are always written, while object, enum and list fields are written only
     * when non-null, so a missing key is how null is represented.
     */
    static void writeMap(Volume obj, Map<String, Object> json) {
        if (obj.getAccessibilityType() != null) {
            // Enums are written in their serialized string form, the same form deserialize reads
            // back.
            json.put("accessibilityType", FeVolumeAccessibilityType.serialize(obj.getAccessibilityType()));
        }
        if (obj.getAirGapScheduleList() != null) {
            // Each element becomes its own JSON through toJson, and list order is kept.
            JsonArray array = new JsonArray();
            obj.getAirGapScheduleList().forEach(item -> array.add(item.toJson()));
            json.put("airGapScheduleList", array);
        }
        // Booleans and minStorageDuration have no null state, so they are written even when false
        // or 0.
        json.put("bypassFsAccess", obj.isBypassFsAccess());
        if (obj.getDispersion() != null) {
            json.put("dispersion", obj.getDispersion().toJson());
        }
        if (obj.getDriveName() != null) {
            json.put("driveName", obj.getDriveName());
        }
        if (obj.getId() != null) {
            json.put("id", obj.getId());
        }
        if (obj.getImmutabilityConf() != null) {
            json.put("immutabilityConf", obj.getImmutabilityConf().toJson());
        }
        // An empty list is still written as an empty array. Only a null list drops the key.
        if (obj.getInterfaces() != null) {
            JsonArray array = new JsonArray();
            obj.getInterfaces().forEach(item -> array.add(item.toJson()));
            json.put("interfaces", array);
        }
        json.put("isAccessible", obj.isAccessible());
        json.put("isCustomMounting", obj.isCustomMounting());
        json.put("isMountAsDrive", obj.isMountAsDrive());
        json.put("minStorageDuration", obj.getMinStorageDuration());
        if (obj.getMountPoint() != null) {
            json.put("mountPoint", obj.getMountPoint());
        }
        if (obj.getName() != null) {
            json.put("name", obj.getName());
        }
        // Nodes are written here even though readEntries does not read them back. The Volume JSON
        // constructor restores them, relying on each node's JSON carrying a "type" value that
        // FeVolumeNodeType recognises.
        if (obj.getNodes() != null) {
            JsonArray array = new JsonArray();
            obj.getNodes().forEach(item -> array.add(item.toJson()));
            json.put("nodes", array);
        }
        if (obj.getS3Conf() != null) {
            json.put("s3Conf", obj.getS3Conf().toJson());
        }
        // A null state is left out, and a Volume read back from such JSON has a null state that
        // describeStatus cannot describe.
        if (obj.getState() != null) {
            json.put("state", FeVolumeState.serialize(obj.getState()));
        }
        if (obj.getTemplate() != null) {
            json.put("template", obj.getTemplate().toJson());
        }
        if (obj.getTrashConf() != null) {
            json.put("trashConf", obj.getTrashConf().toJson());
        }
        if (obj.getUsage() != null) {
            json.put("usage", obj.getUsage().toJson());
        }
        json.put("useDefaultFsMountPoint", obj.isUseDefaultFsMountPoint());
        if (obj.getVersioningConf() != null) {
            json.put("versioningConf", obj.getVersioningConf().toJson());
        }
    }
}
