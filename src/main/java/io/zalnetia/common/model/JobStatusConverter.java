/*
 * Moves JobStatus fields between JSON and the object. fromEntries sets each recognized key through
 * its setter, and fillMap writes the fields back. fillJson delegates to fillMap on the
 * JsonObject's backing map. Keys and formats match JobDetailConverter for the shared fields.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.location.FeSourceDetails;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

public class JobStatusConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromEntries(Iterable<Map.Entry<String, Object>> entries, JobStatus obj) {
        // Unrecognized keys are ignored, and values of the wrong JSON type are skipped, leaving
        // the field unchanged. Without "isRunnable" the job reads as not runnable, because the
        // field defaults to false.
        for (java.util.Map.Entry<String, Object> member : entries) {
            switch (member.getKey()) {
                case "id":
                    if (member.getValue() instanceof String) {
                        obj.setId((String) member.getValue());
                    }
                    break;
                case "isRunnable":
                    if (member.getValue() instanceof Boolean) {
                        obj.setRunnable((Boolean) member.getValue());
                    }
                    break;
                case "jobReportId":
                    if (member.getValue() instanceof String) {
                        obj.setJobReportId((String) member.getValue());
                    }
                    break;
                case "latestRun":
                    if (member.getValue() instanceof JsonObject) {
                        // Nested JSON is rebuilt through the JobRun constructor; "source" below
                        // does the same with FeSourceDetails.
                        obj.setLatestRun(new JobRun(((JsonObject) member.getValue())));
                    }
                    break;
                case "name":
                    if (member.getValue() instanceof String) {
                        obj.setName((String) member.getValue());
                    }
                    break;
                case "nextRunAt":
                    if (member.getValue() instanceof String) {
                        // Parsed with ISO_INSTANT, the format fillMap writes. Text it cannot parse
                        // throws DateTimeParseException and stops reading the remaining entries.
                        obj.setNextRunAt(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) member.getValue())));
                    }
                    break;
                case "source":
                    if (member.getValue() instanceof JsonObject) {
                        obj.setSource(new FeSourceDetails(((JsonObject) member.getValue())));
                    }
                    break;
                case "state":
                    if (member.getValue() instanceof String) {
                        // Enum text is decoded by FeJobState.deserialize, the inverse of the
                        // serialize call in fillMap.
                        obj.setState(FeJobState.deserialize((String) member.getValue()));
                    }
                    break;
            }
        }
    }

    public static void fillJson(JobStatus obj, JsonObject json) {
        fillMap(obj, json.getMap());
    }

    public static void fillMap(JobStatus obj, Map<String, Object> json) {
        // Null fields are omitted rather than written as JSON null. isRunnable is a primitive, so
        // it is always written.
        if (obj.getId() != null) {
            json.put("id", obj.getId());
        }
        json.put("isRunnable", obj.isRunnable());
        if (obj.getJobReportId() != null) {
            json.put("jobReportId", obj.getJobReportId());
        }
        if (obj.getLatestRun() != null) {
            json.put("latestRun", obj.getLatestRun().toJson());
        }
        if (obj.getName() != null) {
            json.put("name", obj.getName());
        }
        if (obj.getNextRunAt() != null) {
            json.put("nextRunAt", DateTimeFormatter.ISO_INSTANT.format(obj.getNextRunAt()));
        }
        if (obj.getSource() != null) {
            // source is stored as its own toJson output, which fromEntries passes to the
            // FeSourceDetails constructor when reading.
            json.put("source", obj.getSource().toJson());
        }
        if (obj.getState() != null) {
            json.put("state", FeJobState.serialize(obj.getState()));
        }
    }
}
