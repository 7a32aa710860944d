/*
 * Holds an interface's on/off flag, a mount-point parent folder path and an allow-other-users
 * flag. JSON conversion goes through FeInterfaceSettingsConverter, and toString gives a two-column
 * text summary.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeInterfaceSettings {

  private boolean enabled;

  private String mountPointPath;

  private boolean allowOtherUsers;

  public FeInterfaceSettings(boolean enabled, String mountPointPath, boolean allowOtherUsers) {
    this.enabled = enabled;
    this.mountPointPath = mountPointPath;
    this.allowOtherUsers = allowOtherUsers;
  }

  /**
   * Keys missing from json leave both flags false and mountPointPath null.
   */
  public FeInterfaceSettings(JsonObject json) {
    FeInterfaceSettingsConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeInterfaceSettingsConverter.toJson(this, json);
    return json;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getMountPointPath() {
    return mountPointPath;
  }

  public void setMountPointPath(String mountPointPath) {
    this.mountPointPath = mountPointPath;
  }

  public boolean getAllowOtherUsers() {
    return allowOtherUsers;
  }

  public void setAllowOtherUsers(boolean allowOtherUsers) {
    this.allowOtherUsers = allowOtherUsers;
  }

  /**
   * Builds a fresh two-column table on each call, with one row per field. The booleans go through
   * addBooleanCell, so how they look depends on TextTable.
   */
  @Override
  public String toString() {
    TextTable table = new TextTable(2);
    table.addCell("Interface enabled").addBooleanCell(enabled);
    table.addCell("Mount-point path (parent folder)").addCell(mountPointPath);
    table.addCell("Allow others users (Linux only)").addBooleanCell(allowOtherUsers);
    return table.toString();
  }
}
