/*
 * Moves the six TransferStats counters between an object and JSON, using the field names as keys.
 * readEntries and writeMap list the keys in the same alphabetical order.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link TransferStats}.
 */
public class TransferStatsConverter {
    private final static Base64.Decoder decoder;
    private final static Base64.Encoder encoder;

    static {
        decoder = JsonUtil.BASE64_DECODER;
        encoder = JsonUtil.BASE64_ENCODER;
    }

    /**
     * Accepts any JSON number and narrows it with longValue, so a fractional value such as 1.9 is
     * stored as 1. Unknown keys and non-numeric values are skipped, which leaves the counter as it
     * was.
     */
    public static void readEntries(Iterable<Map.Entry<String, Object>> iterable, TransferStats outInstance) {
        for (Map.Entry<String, Object> memberEntry : iterable) {
            switch (memberEntry.getKey()) {
                case "downloadBandwidthSpeed":
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setDownloadBandwidthSpeed(((Number) memberEntry.getValue()).longValue());
                    }
                    break;
                case "downloadQueueSize":
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setDownloadQueueSize(((Number) memberEntry.getValue()).longValue());
                    }
                    break;
                case "downloadZalnetiaSpeed":
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setDownloadZalnetiaSpeed(((Number) memberEntry.getValue()).longValue());
                    }
                    break;
                case "uploadBandwidthSpeed":
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setUploadBandwidthSpeed(((Number) memberEntry.getValue()).longValue());
                    }
                    break;
                case "uploadQueueSize":
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setUploadQueueSize(((Number) memberEntry.getValue()).longValue());
                    }
                    break;
                case "uploadZalnetiaSpeed":
                    if (memberEntry.getValue() instanceof Number) {
                        outInstance.setUploadZalnetiaSpeed(((Number) memberEntry.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    /**
     * Puts go into the JsonObject's backing map, so the caller's object receives the entries
     * directly.
     */
    public static void writeJson(TransferStats obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    /**
     * All six keys are always written, zeros included, because the counters are primitives that
     * cannot be null. This differs from the object-valued converters, which omit null fields. A
     * round trip through writeMap and readEntries therefore restores every counter.
     */
    public static void writeMap(TransferStats obj, Map<String, Object> json) {
        json.put("downloadBandwidthSpeed", obj.getDownloadBandwidthSpeed());
        json.put("downloadQueueSize", obj.getDownloadQueueSize());
        json.put("downloadZalnetiaSpeed", obj.getDownloadZalnetiaSpeed());
        json.put("uploadBandwidthSpeed", obj.getUploadBandwidthSpeed());
        json.put("uploadQueueSize", obj.getUploadQueueSize());
        json.put("uploadZalnetiaSpeed", obj.getUploadZalnetiaSpeed());
    }
}
