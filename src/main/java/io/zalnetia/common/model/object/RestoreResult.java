/*
 * Collects the outcome of a restore: counts of files and folders, plus string lists of conflicts,
 * skipped and failed items. JSON conversion goes through RestoreResultConverter, and toString
 * gives a one-row text table. The list fields start empty and the setters replace null with a new
 * empty list, so code reading them never has to check for null.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@DataObject(generateConverter = true)
public class RestoreResult {

   private long filesRestored;
   private long foldersRestored;
   /**
    * The lists start empty, so toString can call size() and the converter writes an array even
    * when nothing was added.
    */
   private List<String> conflicts = new ArrayList<>();
   private List<String> skipped = new ArrayList();
   private List<String> failed = new ArrayList();

   public RestoreResult(long filesRestored, long foldersRestored) {
      this.filesRestored = filesRestored;
      this.foldersRestored = foldersRestored;
   }

   /**
    * Field initializers run before this body, so keys missing from the JSON leave the counts at 0
    * and the lists empty.
    */
   public RestoreResult(JsonObject jsonObject) {
      RestoreResultConverter.readEntries(jsonObject, this);
   }

   public JsonObject toJsonObject() {
      JsonObject jsonObject = new JsonObject();
      RestoreResultConverter.writeJson(this, jsonObject);
      return jsonObject;
   }

   public long getFilesRestored() {
      return this.filesRestored;
   }

   public void setFilesRestored(long filesRestored) {
      this.filesRestored = filesRestored;
   }

   public long getFoldersRestored() {
      return this.foldersRestored;
   }

   public void setFoldersRestored(long foldersRestored) {
      this.foldersRestored = foldersRestored;
   }

   public List<String> getConflicts() {
      // Returns the stored list itself, so a caller adding to it changes this result and its later
      // JSON.
      return this.conflicts;
   }

   public void setConflicts(List<String> conflicts) {
      // Null becomes a new empty list, which keeps the non-null rule that toString and the
      // converter rely on. The same holds for the other two list setters.
      this.conflicts = conflicts != null ? conflicts : new ArrayList();
   }

   public List<String> getSkipped() {
      return this.skipped;
   }

   public void setSkipped(List<String> skipped) {
      this.skipped = skipped != null ? skipped : new ArrayList();
   }

   public List<String> getFailed() {
      return this.failed;
   }

   public void setFailed(List<String> failed) {
      this.failed = failed != null ? failed : new ArrayList();
   }

   @Override
   public String toString() {
      TextTable table = new TextTable(4);
      // Four header cells are followed by endRow, then one data row in the same column order.
      // Skipped items have no column.
      table.addCell("Restored files").addCell("Restored folders").addCell("Conflicts").addCell("Failed").endRow();
      // Conflicts and failures appear as counts, not names. For example, two conflict paths show
      // as 2.
      table.addLongCell(this.filesRestored).addLongCell(this.foldersRestored).addIntCell(this.conflicts.size()).addIntCell(this.failed.size());
      return table.toString();
   }

}
