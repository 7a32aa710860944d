/*
 * Copies every field of a RecoveryReport between the object and JSON, keyed by the field names.
 * The two String fields are omitted on write when null and left untouched on read when absent, so
 * a report without an error file round-trips with a null errorReportFile, which
 * RecoveryReport.describe shows as a completed or aborted run rather than one with errors.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.RecoveryReport}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.RecoveryReport} original class using Vert.x codegen.
 */
public class RecoveryReportConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * Members are matched by exact key; unknown keys are ignored and values of the wrong JSON type
     * are skipped, so the field keeps whatever the object already held.
     */
    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, RecoveryReport obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "blocksRecovered":
                    if (member.getValue() instanceof Number) {
                        obj.setBlocksRecovered(((Number)member.getValue()).longValue());
                    }
                    break;
                case "cacheUrl":
                    if (member.getValue() instanceof String) {
                        obj.setCacheUrl((String)member.getValue());
                    }
                    break;
                case "errorReportFile":
                    if (member.getValue() instanceof String) {
                        obj.setErrorReportFile((String)member.getValue());
                    }
                    break;
                case "recoveryEndDate":
                    // Dates are plain longs copied as they are; longValue drops any fractional
                    // part.
                    if (member.getValue() instanceof Number) {
                        obj.setRecoveryEndDate(((Number)member.getValue()).longValue());
                    }
                    break;
                case "recoveryStartDate":
                    if (member.getValue() instanceof Number) {
                        obj.setRecoveryStartDate(((Number)member.getValue()).longValue());
                    }
                    break;
                case "sizeRecovered":
                    if (member.getValue() instanceof Number) {
                        obj.setSizeRecovered(((Number)member.getValue()).longValue());
                    }
                    break;
                case "wasAborted":
                    if (member.getValue() instanceof Boolean) {
                        obj.setWasAborted(((Boolean)member.getValue()).booleanValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(RecoveryReport obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Numeric and boolean fields are written even when zero or false, so only cacheUrl and
     * errorReportFile can be missing from the output.
     */
    public static void toJson(RecoveryReport obj, java.util.Map<String, Object> json) {
        json.put("blocksRecovered", obj.getBlocksRecovered());
        if (obj.getCacheUrl() != null) {
            json.put("cacheUrl", obj.getCacheUrl());
        }
        // Absence of this key is what marks a report as free of errors when it is read back.
        if (obj.getErrorReportFile() != null) {
            json.put("errorReportFile", obj.getErrorReportFile());
        }
        json.put("recoveryEndDate", obj.getRecoveryEndDate());
        json.put("recoveryStartDate", obj.getRecoveryStartDate());
        json.put("sizeRecovered", obj.getSizeRecovered());
        json.put("wasAborted", obj.isWasAborted());
    }
}
