/*
 * Immutable pair of an integer token and an optional time, stored in JSON as epoch milliseconds. A
 * candidate with no time counts as active.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;

import java.time.Instant;

public class PathCandidate {

   private final int token;
   private final Instant dtime;

   public PathCandidate(int token, Instant dtime) {
      this.token = token;
      this.dtime = dtime;
   }

   public PathCandidate(JsonObject jsonObject) {
      // The token is required. getInteger returns null for a missing key, and unboxing that into
      // the int field throws NullPointerException.
      this.token = jsonObject.getInteger("token");
      Long dTime = jsonObject.getLong("dtime");
      // A present dtime is read as epoch milliseconds, for example 1500 becomes one and a half
      // seconds after the epoch. A missing dtime leaves null, which makes isActive true.
      this.dtime = (dTime != null) ? Instant.ofEpochMilli(dTime) : null;
   }

   public JsonObject toJsonObject() {
      JsonObject jsonObject = (new JsonObject()).put("token", this.token);
      if (this.dtime != null) {
         // toEpochMilli drops anything finer than a millisecond, so a round trip keeps only
         // millisecond precision.
         jsonObject.put("dtime", this.dtime.toEpochMilli());
      }

      return jsonObject;
   }

   public int getToken() {
      return this.token;
   }

   public Instant getDtime() {
      return this.dtime;
   }

   public boolean isActive() {
      return this.dtime == null;
   }
}
