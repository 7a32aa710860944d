package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.model.volume.FeVolumeAccessibilityType;
import io.zalnetia.common.model.volume.WeekDaySchedule;

import java.util.List;

/**
 * A partial update of one volume's settings. Every property is optional; null leaves that
 * setting as it is. VolumeSettingsConverter gives the JSON key of each property.
 */
@DataObject(generateConverter = true)
public class VolumeConfig {

  /** Interfaces to have enabled (enabledInterfaces). */
  private List<FeInterfaceId> interfaceIds;
  /** Mount as a drive (isMountAsDrive). */
  private Boolean enabled;
  /** Drive letter (driveName). */
  private String name;
  /** Use a custom mount point (isCustomMounting). */
  private Boolean readOnly;
  /** Custom mount point (mountPoint). */
  private String path;
  /** Bypass the file system access check (bypassFsAccess). */
  private Boolean hidden;
  /** Use the default file system mount point (useDefaultFsMountPoint). */
  private Boolean archived;
  /** Move SMB shares along with the drive (smbMoveShares). */
  private Boolean deletable;
  /** Air-gap schedule (airGapScheduleList). */
  private List<WeekDaySchedule> volumes;
  /** Accessibility type (accessibilityType). */
  private FeVolumeAccessibilityType accessibility;

  public VolumeConfig(List<FeInterfaceId> interfaceIds, Boolean enabled, String name, Boolean readOnly,
      String path, Boolean hidden, Boolean archived) {
    this.interfaceIds = interfaceIds;
    this.enabled = enabled;
    this.name = name;
    this.readOnly = readOnly;
    this.path = path;
    this.hidden = hidden;
    this.archived = archived;
  }

  public VolumeConfig(List<WeekDaySchedule> volumes, FeVolumeAccessibilityType accessibility) {
    this.volumes = volumes;
    this.accessibility = accessibility;
  }

  public VolumeConfig(JsonObject json) {
    VolumeSettingsConverter.readEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    VolumeSettingsConverter.writeJson(this, json);
    return json;
  }

  public List<FeInterfaceId> getInterfaceIds() {
    return interfaceIds;
  }

  public void setInterfaceIds(List<FeInterfaceId> interfaceIds) {
    this.interfaceIds = interfaceIds;
  }

  public Boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public Boolean isHidden() {
    return hidden;
  }

  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }

  public Boolean isArchived() {
    return archived;
  }

  public void setArchived(Boolean archived) {
    this.archived = archived;
  }

  public Boolean isDeletable() {
    return deletable;
  }

  public void setDeletable(Boolean deletable) {
    this.deletable = deletable;
  }

  public List<WeekDaySchedule> getVolumes() {
    return volumes;
  }

  public void setVolumes(List<WeekDaySchedule> volumes) {
    this.volumes = volumes;
  }

  public FeVolumeAccessibilityType getAccessibility() {
    return accessibility;
  }

  public void setAccessibility(FeVolumeAccessibilityType accessibility) {
    this.accessibility = accessibility;
  }
}
