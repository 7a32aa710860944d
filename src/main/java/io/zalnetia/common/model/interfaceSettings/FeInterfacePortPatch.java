/*
 * Holds a partial update of a volume's port setting, where a null volumeId or port means that
 * value is not being changed. JSON conversion goes through FeInterfacePortPatchConverter.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeInterfacePortPatch {

  private String volumeId;

  /**
   * Integer rather than int, so an absent port stays null instead of becoming 0.
   */
  private Integer port;

  public FeInterfacePortPatch(String volumeId, Integer port) {
    this.volumeId = volumeId;
    this.port = port;
  }

  public FeInterfacePortPatch(JsonObject json) {
    FeInterfacePortPatchConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeInterfacePortPatchConverter.toJson(this, json);
    return json;
  }

  public String getVolumeId() {
    return volumeId;
  }

  public void setVolumeId(String volumeId) {
    this.volumeId = volumeId;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }
}
