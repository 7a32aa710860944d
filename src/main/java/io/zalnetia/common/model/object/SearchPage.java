/*
 * Holds an immutable page of path candidates for one segment of a path search. It carries paging
 * data: the total count, the current page number and an optional token for the next page. The JSON
 * constructor supplies defaults for most missing keys. toJsonObject writes every field but leaves
 * out nextPageToken when it is null.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class SearchPage {

   private final int pathIndex;
   private final int segmentIndex;
   private final String segmentName;
   private final List<PathCandidate> candidates;
   private final int totalCount;
   private final int currentPage;
   private final String nextPageToken;

   public SearchPage(int pathIndex, int segmentIndex, String segmentName, List<PathCandidate> candidates, int totalCount, int currentPage, String nextPageToken) {
      this.pathIndex = pathIndex;
      this.segmentIndex = segmentIndex;
      this.segmentName = segmentName;
      this.candidates = candidates;
      this.totalCount = totalCount;
      this.currentPage = currentPage;
      this.nextPageToken = nextPageToken;
   }

   public SearchPage(JsonObject jsonObject) {
      // A missing pathIndex, like a missing currentPage below, defaults to 0.
      this.pathIndex = jsonObject.getInteger("pathIndex", 0);
      // segmentIndex has no default. A missing key returns null, and unboxing it into the int
      // field throws NullPointerException.
      this.segmentIndex = jsonObject.getInteger("segmentIndex");
      this.segmentName = jsonObject.getString("segmentName");
      // Each array item is re-parsed from its string form into a new JsonObject before
      // PathCandidate reads it. A missing array gives an empty list. toList returns an
      // unmodifiable list.
      this.candidates = jsonObject.getJsonArray("candidates", new JsonArray()).stream().map((item) -> new PathCandidate(new JsonObject(item.toString()))).toList();
      // This must run after candidates is assigned. Without totalCount, it falls back to the size
      // of this page, so three candidates give 3.
      this.totalCount = jsonObject.getInteger("totalCount", this.candidates.size());
      this.currentPage = jsonObject.getInteger("currentPage", 0);
      this.nextPageToken = jsonObject.getString("nextPageToken");
   }

   public JsonObject toJsonObject() {
      JsonArray candidatesArray = new JsonArray();
      this.candidates.forEach((candidate) -> {
         candidatesArray.add(candidate.toJsonObject());
      });
      // segmentName is put even when null, unlike nextPageToken below.
      JsonObject jsonObject = (new JsonObject()).put("pathIndex", this.pathIndex).put("segmentIndex", this.segmentIndex).put("segmentName", this.segmentName).put("candidates", candidatesArray).put("totalCount", this.totalCount).put("currentPage", this.currentPage);
      if (this.nextPageToken != null) {
         jsonObject.put("nextPageToken", this.nextPageToken);
      }

      return jsonObject;
   }

   public int getPathIndex() {
      return this.pathIndex;
   }

   public int getSegmentIndex() {
      return this.segmentIndex;
   }

   public String getSegmentName() {
      return this.segmentName;
   }

   public List<PathCandidate> getCandidates() {
      // Returned as stored. When built from JSON the list is unmodifiable, so adding to it throws
      // UnsupportedOperationException.
      return this.candidates;
   }

   public int getTotalCount() {
      return this.totalCount;
   }

   public int getCurrentPage() {
      return this.currentPage;
   }

   public String getNextPageToken() {
      return this.nextPageToken;
   }
}
