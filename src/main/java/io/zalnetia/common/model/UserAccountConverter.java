/*
 * Maps UserAccount to and from JSON by fixed key names. Each input key is dispatched to the
 * matching setter, and fields are written back under the same names. Strings and Booleans are
 * copied directly, platform passes through FePlatformType's deserialize and serialize, and
 * migrationInfo and whiteLabel are nested JSON objects handled by their own types.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class UserAccountConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * Keys not listed are ignored, and a value of the wrong type is skipped, leaving that field at
     * whatever value it held before the call.
     */
    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, UserAccount obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "appVersion":
                    if (member.getValue() instanceof String) {
                        obj.setAppVersion((String)member.getValue());
                    }
                    break;
                case "email":
                    if (member.getValue() instanceof String) {
                        obj.setEmail((String)member.getValue());
                    }
                    break;
                case "firstName":
                    if (member.getValue() instanceof String) {
                        obj.setFirstName((String)member.getValue());
                    }
                    break;
                // The JSON key carries an "is" prefix that the field name lacks, so isConnected
                // maps to connected and isSessionLocked maps to sessionLocked.
                case "isConnected":
                    if (member.getValue() instanceof Boolean) {
                        obj.setConnected((Boolean)member.getValue());
                    }
                    break;
                case "isSessionLocked":
                    if (member.getValue() instanceof Boolean) {
                        obj.setSessionLocked((Boolean)member.getValue());
                    }
                    break;
                case "lastName":
                    if (member.getValue() instanceof String) {
                        obj.setLastName((String)member.getValue());
                    }
                    break;
                case "migrationInfo":
                    // A nested JSON object becomes a new FeMigrationStatus through its JSON
                    // constructor; any other value type leaves the field unchanged.
                    if (member.getValue() instanceof JsonObject) {
                        obj.setMigrationInfo(new FeMigrationStatus((io.vertx.core.json.JsonObject)member.getValue()));
                    }
                    break;
                case "mountPointName":
                    if (member.getValue() instanceof String) {
                        obj.setMountPointName((String)member.getValue());
                    }
                    break;
                case "platform":
                    // The platform string is turned into a FePlatformType by
                    // FePlatformType.deserialize before it is stored.
                    if (member.getValue() instanceof String) {
                        obj.setPlatform(FePlatformType.deserialize((String)member.getValue()));
                    }
                    break;
                case "volumeMounted":
                    if (member.getValue() instanceof Boolean) {
                        obj.setVolumeMounted((Boolean)member.getValue());
                    }
                    break;
                case "whiteLabel":
                    if (member.getValue() instanceof JsonObject) {
                        obj.setWhiteLabel(new io.zalnetia.common.model.Rebrand((io.vertx.core.json.JsonObject)member.getValue()));
                    }
                    break;
            }
        }
    }

    public static void toJson(UserAccount obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Nullable fields are written only when set, while the two primitive flags are always written.
     * Even an empty account yields isConnected and isSessionLocked keys, both false.
     */
    public static void toJson(UserAccount obj, java.util.Map<String, Object> json) {
        if (obj.getAppVersion() != null) {
            json.put("appVersion", obj.getAppVersion());
        }
        if (obj.getEmail() != null) {
            json.put("email", obj.getEmail());
        }
        if (obj.getFirstName() != null) {
            json.put("firstName", obj.getFirstName());
        }
        json.put("isConnected", obj.isConnected());
        json.put("isSessionLocked", obj.isSessionLocked());
        if (obj.getLastName() != null) {
            json.put("lastName", obj.getLastName());
        }
        if (obj.getMigrationInfo() != null) {
            // Nested objects are written through their own toJson, which puts a JsonObject value
            // under the key.
            json.put("migrationInfo", obj.getMigrationInfo().toJson());
        }
        if (obj.getMountPointName() != null) {
            json.put("mountPointName", obj.getMountPointName());
        }
        if (obj.getPlatform() != null) {
            // Platform is written through FePlatformType.serialize, matching the deserialize call
            // used on read.
            json.put("platform", io.zalnetia.common.model.FePlatformType.serialize(obj.getPlatform()));
        }
        if (obj.getVolumeMounted() != null) {
            json.put("volumeMounted", obj.getVolumeMounted());
        }
        if (obj.getWhiteLabel() != null) {
            json.put("whiteLabel", obj.getWhiteLabel().toJson());
        }
    }
}
