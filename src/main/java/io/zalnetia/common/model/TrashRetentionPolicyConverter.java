/*
 * Maps TrashRetentionPolicy to and from JSON. Reading accepts booleans, numbers and an array of
 * nested RetentionEntry objects by key. Writing always emits the two flags, the day count and the
 * rollback date, and adds the history both as an array and as a formatted string when it is
 * present.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class TrashRetentionPolicyConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * Keys that are missing or hold the wrong type leave their field as it was, so a policy built
     * from {} has 0 days, both flags false, a rollback date of 0 and a null history.
     */
    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, TrashRetentionPolicy obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "applyPolicyToVersions":
                    if (member.getValue() instanceof Boolean) {
                        obj.setApplyPolicyToVersions((Boolean)member.getValue());
                    }
                    break;
                case "days":
                    if (member.getValue() instanceof Number) {
                        obj.setDays(((Number)member.getValue()).intValue());
                    }
                    break;
                case "enabled":
                    if (member.getValue() instanceof Boolean) {
                        obj.setEnabled((Boolean)member.getValue());
                    }
                    break;
                case "minGuaranteedRollbackDate":
                    if (member.getValue() instanceof Number) {
                        // longValue narrows any Number, so a decimal like 12.7 becomes 12.
                        obj.setMinGuaranteedRollbackDate(((Number)member.getValue()).longValue());
                    }
                    break;
                case "trashConfigurationHistory":
                    // Non-object array elements are skipped, and the new list replaces the old
                    // one.
                    if (member.getValue() instanceof JsonArray) {
                        java.util.ArrayList<io.zalnetia.common.model.RetentionEntry> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)member.getValue()).forEach(item -> {
                            if (item instanceof JsonObject)
                                list.add(new io.zalnetia.common.model.RetentionEntry((JsonObject)item));
                        });
                        obj.setTrashConfigurationHistory(list);
                    }
                    break;
                // The formatted string that toJson writes is accepted and discarded, so the
                // history is rebuilt only from the array key.
                case "trashConfigurationHistoryAsString":
                    break;
            }
        }
    }

    public static void toJson(TrashRetentionPolicy obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(TrashRetentionPolicy obj, java.util.Map<String, Object> json) {
        json.put("applyPolicyToVersions", obj.isApplyPolicyToVersions());
        json.put("days", obj.getDays());
        json.put("enabled", obj.isEnabled());
        json.put("minGuaranteedRollbackDate", obj.getMinGuaranteedRollbackDate());
        if (obj.getTrashConfigurationHistory() != null) {
            JsonArray array = new JsonArray();
            obj.getTrashConfigurationHistory().forEach(item -> array.add(item.toJson()));
            json.put("trashConfigurationHistory", array);
        }
        // Formatting runs only when the history is present, since formatTrashHistory iterates the
        // list and would throw on null.
        if (obj.getTrashConfigurationHistory() != null && obj.formatTrashHistory() != null) {
            json.put("trashConfigurationHistoryAsString", obj.formatTrashHistory());
        }
    }
}
