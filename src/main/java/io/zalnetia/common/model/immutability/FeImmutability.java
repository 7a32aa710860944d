/*
 * Holds three permission settings for a file, folder or volume: whether it can be deleted, whether
 * it can be renamed, and how it may be modified. It converts to and from Vert.x JSON through
 * FeImmutabilityConverter. describeTo writes the same values as text-table rows. Equality and
 * hashing use all three fields.
 */
package io.zalnetia.common.model.immutability;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.object.FeObjectType;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

@DataObject(generateConverter = true)
public class FeImmutability {

  private boolean canDelete;

  private boolean canRename;

  private FeImmutabilityModifyMode modifyMode;

  public FeImmutability(
      boolean canDelete, boolean canRename, FeImmutabilityModifyMode modifyMode) {
    this.canDelete = canDelete;
    this.canRename = canRename;
    this.modifyMode = Objects.requireNonNull(modifyMode);
  }

  /**
   * Fields absent from json keep their defaults, so both flags stay false and modifyMode stays
   * null unless json holds a modifyMode string.
   */
  public FeImmutability(JsonObject json) {
    FeImmutabilityConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeImmutabilityConverter.toJson(this, json);
    return json;
  }

  public boolean getCanDelete() {
    return canDelete;
  }

  public void setCanDelete(boolean canDelete) {
    this.canDelete = canDelete;
  }

  public boolean getCanRename() {
    return canRename;
  }

  public void setCanRename(boolean canRename) {
    this.canRename = canRename;
  }

  public FeImmutabilityModifyMode getModifyMode() {
    return modifyMode;
  }

  public void setModifyMode(FeImmutabilityModifyMode modifyMode) {
    this.modifyMode = Objects.requireNonNull(modifyMode);
  }

  public void describeTo(TextTable table, FeObjectType objectType) {
    // The switch has no default, so every FeObjectType constant needs a case here. The title goes
    // alone on its own row, before the three value rows.
    var title =
        switch (objectType) {
          case FILE -> "File permissions";
          case FOLDER -> "Folder permissions";
          case VOLUME -> "Volume permissions";
        };
    table.addCell(title).endRow();

    table.addCell("Can delete").addBooleanCell(canDelete);
    table.addCell("Can rename").addBooleanCell(canRename);
    // Prints the readable toString form, so APPEND_ONLY shows as "append only" rather than its
    // JSON value "appendOnly".
    table.addCell("Modify mode").addCell(modifyMode.toString());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof FeImmutability other)) return false;

    return (canDelete == other.canDelete)
        && (canRename == other.canRename)
        && (modifyMode == other.modifyMode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(canDelete, canRename, modifyMode);
  }
}
