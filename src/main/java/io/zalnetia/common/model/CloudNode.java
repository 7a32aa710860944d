/*
 * Extends VolumeNode with a location and a cloud id. Both JSON directions go through
 * CloudNodeConverter, which also handles the inherited id, name, providerId, ttfb and type. accept
 * adds the name and the location text as two cells of a TextTable.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.zalnetia.common.model.volume.VolumeNode;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class CloudNode extends VolumeNode {

  /**
   * Nodes built this way always get type ZALNETIA. Only the JSON constructor can carry another type.
   */
  public CloudNode(
    final String id, 
    final String providerId, 
    final String name, 
    final int ttfb, 
    final FeLocation location, 
    final FeCloudId cloudId) {
      super(id, providerId, name, ttfb, FeVolumeNodeType.ZALNETIA);
      this.location = location;
      this.cloudId = cloudId;
    }

  public CloudNode(final JsonObject source) {
    super(source);
    // The converter runs after the VolumeNode constructor and reads the inherited keys again. So
    // for any such key present with a matching type, the converter's value is the one kept.
    CloudNodeConverter.readEntries(source, this);
  }

  @Override
  public JsonObject toJson() {
    // Output comes only from CloudNodeConverter, whose writeMap covers the inherited fields as
    // well as location and cloudId.
    final JsonObject json = new JsonObject();
    CloudNodeConverter.writeJson(this, json);
    return json;
  }

  private FeLocation location;

  public FeLocation getLocation() {
    return location;
  }

  public void setLocation(FeLocation location) {
    this.location = location;
  }
  
  private FeCloudId cloudId;

  public FeCloudId getCloudId() {
    return cloudId;
  }

  public void setCloudId(FeCloudId cloudId) {
    this.cloudId = cloudId;
  }

  @Override
  public void accept(TextTable table) {
    // location must be set before this is called, because toString is invoked on it directly.
    table
      .addCell(this.getName())
      .addCell(this.location.toString());
  }
}
