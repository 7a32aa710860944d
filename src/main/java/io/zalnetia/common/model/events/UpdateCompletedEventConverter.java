/*
 * Copies an UpdateCompletedEvent's appVersion, downloadedFileName, errorMessage and eventType
 * between the event and JSON, under keys of the same names. readEntries fills properties from
 * matching string entries. writeJson passes the JsonObject's backing map to writeMap, which writes
 * each non-null property.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.UpdateCompletedEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.UpdateCompletedEvent} original class using Vert.x codegen.
 */
public class UpdateCompletedEventConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys are matched exactly and case-sensitively. Unknown keys are ignored and non-string values
   * are skipped, so {"errorMessage": null} leaves the error message as it was rather than clearing
   * it.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, UpdateCompletedEvent ctr) {
    for (java.util.Map.Entry<String, Object> entry : in) {
      switch (entry.getKey()) {
        case "appVersion":
          if (entry.getValue() instanceof String) {
            ctr.setAppVersion((String)entry.getValue());
          }
          break;
        case "downloadedFileName":
          if (entry.getValue() instanceof String) {
            ctr.setDownloadedFileName((String)entry.getValue());
          }
          break;
        case "errorMessage":
          if (entry.getValue() instanceof String) {
            ctr.setErrorMessage((String)entry.getValue());
          }
          break;
        case "eventType":
          if (entry.getValue() instanceof String) {
            ctr.setType(io.zalnetia.common.model.events.ServerEventType.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(UpdateCompletedEvent in, JsonObject json) {
    writeMap(in, json.getMap());
  }

  public static void writeMap(UpdateCompletedEvent in, Map<String, Object> json) {
    // A null property is left out of the output, so reading the result back into a freshly built
    // event leaves that property null.
    if (in.getAppVersion() != null) {
      json.put("appVersion", in.getAppVersion());
    }
    if (in.getDownloadedFileName() != null) {
      json.put("downloadedFileName", in.getDownloadedFileName());
    }
    if (in.getErrorMessage() != null) {
      json.put("errorMessage", in.getErrorMessage());
    }
    if (in.getType() != null) {
      json.put("eventType", ServerEventType.serialize(in.getType()));
    }
    }
}
