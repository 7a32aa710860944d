/*
 * Maps a CleanCacheProgress to and from JSON one key at a time. readEntries walks the entries and
 * calls the matching setter, and writeJson hands the JsonObject's backing map to writeMap, which
 * puts each field under its key. Reading checks each value's Java type before casting, and writing
 * leaves out null fields, so an object that is written and read back gets the same values.
 * Instants travel as ISO-8601 UTC strings on both sides.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.CleanCacheProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.CleanCacheProgress} original class using Vert.x codegen.
 */
public class CleanCacheProgressConverter {


   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

   /**
    * A key not named in the switch is ignored. A value of the wrong type, such as a number under
    * "error", is skipped without any exception and leaves that field unchanged.
    */
   public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> iterable, io.zalnetia.common.model.userActions.progress.CleanCacheProgress obj) {
       for (java.util.Map.Entry<String, Object> e : iterable) {
         switch (e.getKey()) {
           case "error": {
             if (e.getValue() instanceof String) {
               obj.setError((java.lang.String)e.getValue());
             }
             break;
           }
           case "finishTime": {
             // ISO_INSTANT throws a DateTimeParseException on a malformed string, and it
             // propagates out of readEntries and out of the JSON constructor.
             if (e.getValue() instanceof String) {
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
           case "percentage": {
             // Any Number is accepted and widened, so an integer 50 from JSON becomes 50.0.
             if (e.getValue() instanceof Number) {
               obj.setPercentage(((Number)e.getValue()).doubleValue());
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
               // deserialize matches case-insensitively and returns null for an unknown string, so
               // an unrecognised type sets the type to null.
               obj.setType(io.zalnetia.common.model.userActions.progress.FeUserActionProgressType.deserialize((String)e.getValue()));
             }
             break;
           }
         }
       }
   }

   public static void writeJson(io.zalnetia.common.model.userActions.progress.CleanCacheProgress obj, JsonObject json) {
     writeMap(obj, json.getMap());
   }

   /**
    * Writes straight into the given map, so through writeJson the entries land in the JsonObject
    * itself. Keys already present are overwritten.
    */
   public static void writeMap(io.zalnetia.common.model.userActions.progress.CleanCacheProgress obj, java.util.Map<String, Object> nodeMap) {
     if (obj.getError() != null) {
       nodeMap.put("error", obj.getError());
     }
     if (obj.getFinishTime() != null) {
       nodeMap.put("finishTime", DateTimeFormatter.ISO_INSTANT.format(obj.getFinishTime()));
     }
     if (obj.getId() != null) {
       nodeMap.put("id", obj.getId());
     }
     // The primitive percentage is written every time, even when it is 0.0, while the nullable
     // fields around it are written only when set.
     nodeMap.put("percentage", obj.getPercentage());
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
