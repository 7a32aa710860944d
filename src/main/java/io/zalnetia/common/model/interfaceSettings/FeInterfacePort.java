/*
 * Links a volume, by its id, to a port number, with JSON conversion through
 * FeInterfacePortConverter.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeInterfacePort {

  private String volumeId;

  /**
   * Primitive int, so a port is always present.
   */
  private int port;

  public FeInterfacePort(String volumeId, int port) {
    this.volumeId = volumeId;
    this.port = port;
  }

  /**
   * A missing port key leaves port at 0, and a missing volumeId leaves it null.
   */
  public FeInterfacePort(JsonObject json) {
    FeInterfacePortConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeInterfacePortConverter.toJson(this, json);
    return json;
  }

  public String getVolumeId() {
    return volumeId;
  }

  public void setVolumeId(String volumeId) {
    this.volumeId = volumeId;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }
}
