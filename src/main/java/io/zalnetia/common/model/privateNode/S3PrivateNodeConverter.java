package io.zalnetia.common.model.privateNode;

import io.vertx.core.json.JsonObject;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.privateNode.S3PrivateNode}, in the
 * same form as PrivateNodeConverter.
 */
public class S3PrivateNodeConverter {

  public static void fillFromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, S3PrivateNode obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "accessKey":
          if (entry.getValue() instanceof String) {
            obj.setAccessKey((String)entry.getValue());
          }
          break;
        case "bucketName":
          if (entry.getValue() instanceof String) {
            obj.setBucketName((String)entry.getValue());
          }
          break;
        case "chunkedUpload":
          if (entry.getValue() instanceof Boolean) {
            obj.setChunkedUpload((Boolean)entry.getValue());
          }
          break;
        case "endpoint":
          if (entry.getValue() instanceof String) {
            obj.setEndpoint((String)entry.getValue());
          }
          break;
        case "errorLog":
          if (entry.getValue() instanceof String) {
            obj.setErrorLog((String)entry.getValue());
          }
          break;
        case "id":
          if (entry.getValue() instanceof String) {
            obj.setId((String)entry.getValue());
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            obj.setName((String)entry.getValue());
          }
          break;
        case "pathStyle":
          if (entry.getValue() instanceof Boolean) {
            obj.setPathStyle((Boolean)entry.getValue());
          }
          break;
        case "protocol":
          if (entry.getValue() instanceof String) {
            obj.setProtocol(io.zalnetia.common.model.FeOnPremNodeProtocol.deserialize((String)entry.getValue()));
          }
          break;
        case "region":
          if (entry.getValue() instanceof String) {
            obj.setRegion((String)entry.getValue());
          }
          break;
        case "ssl":
          if (entry.getValue() instanceof Boolean) {
            obj.setSsl((Boolean)entry.getValue());
          }
          break;
        case "state":
          if (entry.getValue() instanceof String) {
            obj.setState(FePrivateNodeState.deserialize((String)entry.getValue()));
          }
          break;
        case "useGlobalProxy":
          if (entry.getValue() instanceof Boolean) {
            obj.setUseGlobalProxy((Boolean)entry.getValue());
          }
          break;
      }
    }
  }

  public static void writeToJson(S3PrivateNode obj, JsonObject json) {
    writeToMap(obj, json.getMap());
  }

  public static void writeToMap(S3PrivateNode obj, java.util.Map<String, Object> json) {
    if (obj.getAccessKey() != null) {
      json.put("accessKey", obj.getAccessKey());
    }
    if (obj.getBucketName() != null) {
      json.put("bucketName", obj.getBucketName());
    }
    json.put("chunkedUpload", obj.isChunkedUpload());
    if (obj.getEndpoint() != null) {
      json.put("endpoint", obj.getEndpoint());
    }
    if (obj.getErrorLog() != null) {
      json.put("errorLog", obj.getErrorLog());
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    if (obj.getName() != null) {
      json.put("name", obj.getName());
    }
    json.put("pathStyle", obj.isPathStyle());
    if (obj.getProtocol() != null) {
      json.put("protocol", io.zalnetia.common.model.FeOnPremNodeProtocol.serialize(obj.getProtocol()));
    }
    if (obj.getRegion() != null) {
      json.put("region", obj.getRegion());
    }
    json.put("ssl", obj.isSsl());
    if (obj.getState() != null) {
      json.put("state", FePrivateNodeState.serialize(obj.getState()));
    }
    json.put("useGlobalProxy", obj.isUseGlobalProxy());
  }
}
