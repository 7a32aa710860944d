/*
 * Copies Job fields to and from Vert.x JSON. readEntries walks the entries of a JsonObject and
 * calls the matching setter only when the value has the expected type. populateMap writes every
 * non-null field, and the nested run goes through JobRun's own JSON constructor and toJson, so a
 * round trip keeps null fields null.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.Job}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.Job} original class using Vert.x codegen.
 */
public class JobConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys not listed are ignored. A listed key whose value has the wrong type, for example an "id"
   * given as a number or a JSON null, is skipped silently, so the field keeps its prior value
   * (null after the JSON constructor).
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, Job obj) {
    for (java.util.Map.Entry<String, Object> entry_ : entries) {
      switch (entry_.getKey()) {
        case "destinationPath": {
          if (entry_.getValue() instanceof String) {
            obj.setDestinationPath((String)entry_.getValue());
          }
          break;
        }
        case "id": {
          if (entry_.getValue() instanceof String) {
            obj.setId((String)entry_.getValue());
          }
          break;
        }
        case "jobId": {
          if (entry_.getValue() instanceof String) {
            obj.setJobId((String)entry_.getValue());
          }
          break;
        }
        case "jobName": {
          if (entry_.getValue() instanceof String) {
            obj.setJobName((String)entry_.getValue());
          }
          break;
        }
        // The nested object is turned into a JobRun by its JSON constructor, which applies the
        // same read-by-key rules to the run's own fields.
        case "jobRun": {
          if (entry_.getValue() instanceof JsonObject) {
            obj.setJobRun(new JobRun((JsonObject)entry_.getValue()));
          }
          break;
        }
        case "jobSourceName": {
          if (entry_.getValue() instanceof String) {
            obj.setJobSourceName((String)entry_.getValue());
          }
          break;
        }
        case "jobSourceUrl": {
          if (entry_.getValue() instanceof String) {
            obj.setJobSourceUrl((String)entry_.getValue());
          }
          break;
        }
      }
    }
  }

  /**
   * Writes straight into the map behind the given JsonObject, so the fields appear in that same
   * object and no copy is returned.
   */
  public static void populateJson(Job obj, JsonObject json) {
    populateMap(obj, json.getMap());
  }

  /**
   * Null fields are left out instead of being written as JSON null. A later readEntries would
   * therefore leave them null, and the jobRun entry is a freshly built JsonObject from the run's
   * toJson.
   */
  public static void populateMap(Job obj, Map<String, Object> json) {
    if (obj.getDestinationPath() != null) {
      json.put("destinationPath", obj.getDestinationPath());
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    if (obj.getJobId() != null) {
      json.put("jobId", obj.getJobId());
    }
    if (obj.getJobName() != null) {
      json.put("jobName", obj.getJobName());
    }
    if (obj.getJobRun() != null) {
      json.put("jobRun", obj.getJobRun().toJson());
    }
    if (obj.getJobSourceName() != null) {
      json.put("jobSourceName", obj.getJobSourceName());
    }
    if (obj.getJobSourceUrl() != null) {
      json.put("jobSourceUrl", obj.getJobSourceUrl());
    }
  }
}
