/*
 * Copies ShareMountConfig fields to and from JSON key by key. readEntries walks the entries of a
 * JsonObject, or any iterable of string-keyed entries, and calls the matching setter. writeJson
 * hands the JsonObject's backing map to writeMap, which puts each non-null field. Both sides use
 * the same eight keys, so a config written and read back comes out with equal values.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.ShareMountConfig}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.ShareMountConfig} original class using Vert.x codegen.
 */
public class ShareMountConfigConverter {

   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Entries are applied in iteration order, so a key seen twice keeps the last accepted value.
   * Unknown keys fall through and leave the object as it was. So do values of the wrong type,
   * including JSON null.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> entries, ShareMountConfig obj) {
    for (Map.Entry<String, Object> member : entries) {
      switch (member.getKey()) {
        case "totalSpace":
          // Any numeric type is accepted and narrowed with longValue. For example, 1024 as an
          // Integer becomes 1024L, and 2.9 becomes 2.
          if (member.getValue() instanceof Number) {
            obj.setTotalSpace(((Number)member.getValue()).longValue());
          }
          break;
        // The key carries an is prefix that the field name lacks. writeMap uses the same key, so
        // the two must change together.
        case "isUseAllAvailableSpace":
          if (member.getValue() instanceof Boolean) {
            obj.setUseAllAvailableSpace((Boolean)member.getValue());
          }
          break;
        case "domain":
          if (member.getValue() instanceof String) {
            obj.setDomain((String)member.getValue());
          }
          break;
        case "hostname":
          if (member.getValue() instanceof String) {
            obj.setHostname((String)member.getValue());
          }
          break;
        case "password":
          if (member.getValue() instanceof String) {
            obj.setPassword((String)member.getValue());
          }
          break;
        case "relativePath":
          if (member.getValue() instanceof String) {
            obj.setRelativePath((String)member.getValue());
          }
          break;
        case "shareName":
          if (member.getValue() instanceof String) {
            obj.setShareName((String)member.getValue());
          }
          break;
        case "username":
          if (member.getValue() instanceof String) {
            obj.setUsername((String)member.getValue());
          }
          break;
      }
    }
  }

  /**
   * Writes into the map returned by json.getMap(), which in Vert.x is the JsonObject's own backing
   * map, so the entries appear in json directly. Keys already in json that are not set here are
   * kept.
   */
  public static void writeJson(ShareMountConfig obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(ShareMountConfig obj, Map<String, Object> map) {
    // Each field is put only when non-null, so an unset field produces no key at all rather than a
    // JSON null. An earlier value under that key in the map is not removed.
    if (obj.getDomain() != null) {
      map.put("domain", obj.getDomain());
    }
    if (obj.getHostname() != null) {
      map.put("hostname", obj.getHostname());
    }
    if (obj.getUseAllAvailableSpace() != null) {
      map.put("isUseAllAvailableSpace", obj.getUseAllAvailableSpace());
    }
    if (obj.getPassword() != null) {
      map.put("password", obj.getPassword());
    }
    if (obj.getRelativePath() != null) {
      map.put("relativePath", obj.getRelativePath());
    }
    if (obj.getShareName() != null) {
      map.put("shareName", obj.getShareName());
    }
    if (obj.getTotalSpace() != null) {
      map.put("totalSpace", obj.getTotalSpace());
    }
    if (obj.getUsername() != null) {
      map.put("username", obj.getUsername());
    }
  }
}
