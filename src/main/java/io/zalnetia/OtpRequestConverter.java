/*
 * Copies TwoFactorOperation fields between JSON entries and the object, matching on key name.
 * Unknown keys are skipped, and so are values whose type does not match the field.
 */
package io.zalnetia;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class OtpRequestConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * recoveryCode is set only from a JSON boolean, so the string "true" leaves it false.
     * operationId accepts any Number and is narrowed with intValue, e.g. 7.0 becomes 7.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, TwoFactorOperation obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "operationId":
                    if (member.getValue() instanceof Number) {
                        obj.setOperationId(((Number)member.getValue()).intValue());
                    }
                    break;
                case "otpCode":
                    if (member.getValue() instanceof String) {
                        obj.setOtpCode((String)member.getValue());
                    }
                    break;
                case "recoveryCode":
                    if (member.getValue() instanceof Boolean) {
                        obj.setRecoveryCode((Boolean)member.getValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(TwoFactorOperation obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * operationId and recoveryCode are always written, but otpCode only when non-null. An object
     * with a null code therefore serialises without that key, and reading it back again leaves the
     * code null.
     */
    public static void toJson(TwoFactorOperation obj, java.util.Map<String, Object> json) {
        json.put("operationId", obj.getOperationId());
        if (obj.getOtpCode() != null) {
            json.put("otpCode", obj.getOtpCode());
        }
        json.put("recoveryCode", obj.isRecoveryCode());
    }
}
