/*
 * Carries a partial update of interface settings, where each null field means no change; JSON
 * conversion goes through FeInterfaceSettingsPatchConverter. It has one field more than
 * FeInterfaceSettings, smbMoveShares. The constructor does not take that field, so it is set only
 * by its setter or by the JSON key of the same name.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeInterfaceSettingsPatch {

  private Boolean enabled;

  private String mountPointPath;

  private Boolean allowOtherUsers;

  private Boolean smbMoveShares;

  /**
   * smbMoveShares stays null after this constructor, so toJson leaves it out unless it is set
   * afterwards.
   */
  public FeInterfaceSettingsPatch(
      Boolean enabled, String mountPointPath, Boolean allowOtherUsers) {
    this.enabled = enabled;
    this.mountPointPath = mountPointPath;
    this.allowOtherUsers = allowOtherUsers;
  }

  public FeInterfaceSettingsPatch(JsonObject json) {
    FeInterfaceSettingsPatchConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeInterfaceSettingsPatchConverter.toJson(this, json);
    return json;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getMountPointPath() {
    return mountPointPath;
  }

  public void setMountPointPath(String mountPointPath) {
    this.mountPointPath = mountPointPath;
  }

  public Boolean getAllowOtherUsers() {
    return allowOtherUsers;
  }

  public void setAllowOtherUsers(Boolean allowOtherUsers) {
    this.allowOtherUsers = allowOtherUsers;
  }

  public Boolean getSmbMoveShares() {
    return smbMoveShares;
  }

  public void setSmbMoveShares(Boolean smbMoveShares) {
    this.smbMoveShares = smbMoveShares;
  }
}
