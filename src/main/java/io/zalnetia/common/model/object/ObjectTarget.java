/*
 * Holds one object id and round-trips it through JSON with ObjectTargetConverter. The JSON
 * constructor fills a new instance, and toJsonObject writes into a fresh JsonObject.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ObjectTarget {
   private String objectId;

   public ObjectTarget(String objectId) {
      this.objectId = objectId;
   }

   public ObjectTarget(JsonObject jsonObject) {
      // The id stays null when the JSON has no string objectId.
      ObjectTargetConverter.readEntries(jsonObject, this);
   }

   public JsonObject toJsonObject() {
      JsonObject jsonObject = new JsonObject();
      ObjectTargetConverter.writeJson(this, jsonObject);
      return jsonObject;
   }

   public String getObjectId() {
      return this.objectId;
   }

   public void setObjectId(String objectId) {
      this.objectId = objectId;
   }
}
