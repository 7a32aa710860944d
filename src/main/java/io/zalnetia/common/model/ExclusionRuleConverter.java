/*
 * Copies ExclusionRule fields between JSON and the object. fromEntries reads known keys into
 * setters, and fillJson writes into the JsonObject's own backing map through fillMap.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ExclusionRuleConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromEntries(Iterable<Map.Entry<String, Object>> entries, ExclusionRule obj) {
        // Keys other than the three below are ignored. A value of the wrong JSON type is skipped,
        // leaving that field as it was, and the order of keys in the input does not matter.
        for (java.util.Map.Entry<String, Object> member : entries) {
            switch (member.getKey()) {
                case "regexParam":
                    if (member.getValue() instanceof String) {
                        obj.setRegexParam((String) member.getValue());
                    }
                    break;
                case "regexType":
                    if (member.getValue() instanceof String) {
                        obj.setRegexType(FeJobRegexType.deserialize((String) member.getValue()));
                    }
                    break;
                case "targetType":
                    if (member.getValue() instanceof String) {
                        obj.setTargetType(FeJobRuleTargetType.deserialize((String) member.getValue()));
                    }
                    break;
            }
        }
    }

    public static void fillJson(ExclusionRule obj, JsonObject json) {
        fillMap(obj, json.getMap());
    }

    public static void fillMap(ExclusionRule obj, Map<String, Object> json) {
        // Null fields are left out rather than written as JSON null, so reading the output back
        // leaves them null. Enum values go through their serialize methods, which match the
        // deserialize calls in fromEntries.
        if (obj.getRegexParam() != null) {
            json.put("regexParam", obj.getRegexParam());
        }
        if (obj.getRegexType() != null) {
            json.put("regexType", FeJobRegexType.serialize(obj.getRegexType()));
        }
        if (obj.getTargetType() != null) {
            json.put("targetType", FeJobRuleTargetType.serialize(obj.getTargetType()));
        }
    }
}
