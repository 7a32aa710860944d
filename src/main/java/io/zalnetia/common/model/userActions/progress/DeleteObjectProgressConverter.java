/*
 * Maps a DeleteObjectProgress to and from JSON key by key. readEntries walks the entries and calls
 * the setter that matches each known key, while writeJson passes the JsonObject's backing map to
 * writeMap so entries land in the JsonObject directly. Counters are read from any Number and
 * written as primitives. Strings, instants and the type are written only when non-null, which
 * keeps a write followed by a read consistent.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.DeleteObjectProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.DeleteObjectProgress} original class using Vert.x codegen.
 */
public class DeleteObjectProgressConverter {


   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

   /**
    * Entries with keys outside the switch, or with values of the wrong Java type, are skipped
    * silently and leave the field untouched.
    */
   public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> iterable, io.zalnetia.common.model.userActions.progress.DeleteObjectProgress obj) {
       for (java.util.Map.Entry<String, Object> e : iterable) {
         switch (e.getKey()) {
           case "deletedFiles": {
             if (e.getValue() instanceof Number) {
               // Accepts any Number and truncates it toward zero, so 3.0 or 3.8 both become 3.
               obj.setDeletedFiles(((Number)e.getValue()).longValue());
             }
             break;
           }
           case "deletedFolders": {
             if (e.getValue() instanceof Number) {
               obj.setDeletedFolders(((Number)e.getValue()).longValue());
             }
             break;
           }
           case "deletedSize": {
             if (e.getValue() instanceof Number) {
               // Same truncating conversion as the other counters.
               obj.setDeletedSize(((Number)e.getValue()).longValue());
             }
             break;
           }
           case "error": {
             if (e.getValue() instanceof String) {
               obj.setError((java.lang.String)e.getValue());
             }
             break;
           }
           case "finishTime": {
             if (e.getValue() instanceof String) {
               // Parsed with ISO_INSTANT. An unparsable string throws DateTimeParseException out
               // of the JSON constructor.
               obj.setFinishTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((java.lang.String)e.getValue())));
             }
             break;
           }
           case "id": {
             if (e.getValue() instanceof String) {
               obj.setId((java.lang.String)e.getValue());
             }
             break;
           }
           case "progressId": {
             if (e.getValue() instanceof String) {
               obj.setProgressId((java.lang.String)e.getValue());
             }
             break;
           }
           case "startTime": {
             if (e.getValue() instanceof String) {
               obj.setStartTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((java.lang.String)e.getValue())));
             }
             break;
           }
           case "type": {
             if (e.getValue() instanceof String) {
               // Matching is case-insensitive. An unknown string yields null and sets the type to
               // null.
               obj.setType(io.zalnetia.common.model.userActions.progress.FeUserActionProgressType.deserialize((String)e.getValue()));
             }
             break;
           }
         }
       }
   }

   public static void writeJson(io.zalnetia.common.model.userActions.progress.DeleteObjectProgress obj, JsonObject json) {
     writeMap(obj, json.getMap());
   }

   public static void writeMap(io.zalnetia.common.model.userActions.progress.DeleteObjectProgress obj, java.util.Map<String, Object> nodeMap) {
     // The three primitive counters are always present in the output, even at 0.
     nodeMap.put("deletedFiles", obj.getDeletedFiles());
     nodeMap.put("deletedFolders", obj.getDeletedFolders());
     nodeMap.put("deletedSize", obj.getDeletedSize());
     // Null fields are omitted, so reading the output back leaves them null.
     if (obj.getError() != null) {
       nodeMap.put("error", obj.getError());
     }
     if (obj.getFinishTime() != null) {
       nodeMap.put("finishTime", DateTimeFormatter.ISO_INSTANT.format(obj.getFinishTime()));
     }
     if (obj.getId() != null) {
       nodeMap.put("id", obj.getId());
     }
     if (obj.getProgressId() != null) {
       nodeMap.put("progressId", obj.getProgressId());
     }
     if (obj.getStartTime() != null) {
       nodeMap.put("startTime", DateTimeFormatter.ISO_INSTANT.format(obj.getStartTime()));
     }
     if (obj.getType() != null) {
       nodeMap.put("type", obj.getType()!=null?io.zalnetia.common.model.userActions.progress.FeUserActionProgressType.serialize(obj.getType()):null);
     }
   }
}
