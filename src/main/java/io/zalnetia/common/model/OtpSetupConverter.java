/*
 * Translates OtpSetup to and from JSON. readEntries dispatches on the key and applies a value only
 * when its type matches: String for the text fields and Boolean for recoveryCode. Unknown keys are
 * ignored. writeMap emits the non-null strings and always emits recoveryCode. The key-to-setter
 * pairing in readEntries mirrors the getter-to-key pairing in writeMap, so an object written and
 * read back keeps each value in the same field.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class OtpSetupConverter {

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

    /**
     * A JSON null fails every instanceof check, so a null value leaves the current field unchanged
     * rather than clearing it.
     */
    public static void readEntries(Iterable<Map.Entry<String, Object>> entries, OtpSetup obj) {
        for (java.util.Map.Entry<String, Object> e : entries) {
            switch (e.getKey()) {
                case "email" -> {
                    if (e.getValue() instanceof String) {
                        obj.setEmail((String) e.getValue());
                    }
                }
                case "nonce" -> {
                    if (e.getValue() instanceof String) {
                        obj.setSecret((String) e.getValue());
                    }
                }
                case "otpCode" -> {
                    if (e.getValue() instanceof String) {
                        obj.setOtpCode((String) e.getValue());
                    }
                }
                case "recoveryCode" -> {
                    if (e.getValue() instanceof Boolean) {
                        // instanceof has already rejected null, so unboxing into the primitive
                        // setter cannot throw here.
                        obj.setRecoveryCode((Boolean) e.getValue());
                    }
                }
                case "secret" -> {
                    if (e.getValue() instanceof String) {
                        obj.setNonce((String) e.getValue());
                    }
                }
            }
        }
    }

    public static void writeJson(OtpSetup obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    public static void writeMap(OtpSetup obj, Map<String, Object> map) {
        if (obj.getEmail() != null) {
            map.put("email", obj.getEmail());
        }
        if (obj.getSecret() != null) {
            map.put("nonce", obj.getSecret());
        }
        if (obj.getOtpCode() != null) {
            map.put("otpCode", obj.getOtpCode());
        }
        // Has no null check because recoveryCode is a primitive boolean.
        map.put("recoveryCode", obj.isRecoveryCode());
        if (obj.getNonce() != null) {
            map.put("secret", obj.getNonce());
        }
    }
}
