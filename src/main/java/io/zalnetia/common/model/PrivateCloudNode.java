/*
 * A volume node for a private cloud that adds a cloud identifier to the base node; its JSON form
 * goes through PrivateCloudNodeConverter, which also carries the inherited fields.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.zalnetia.common.model.volume.VolumeNode;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * Model for node representing private cloud.
 */
@DataObject(generateConverter = true, inheritConverter = true)
public class PrivateCloudNode extends VolumeNode {

  private FeCloudId cloudId;

  public PrivateCloudNode(String id, String providerId, String name, FeCloudId cloudId) {
    // ttfb starts at 0 and the type is fixed to PRIVATE_CLOUD.
    super(id, providerId, name, 0, FeVolumeNodeType.PRIVATE_CLOUD);
    this.cloudId = cloudId;
  }

  public PrivateCloudNode(JsonObject json) {
    super(json);
    PrivateCloudNodeConverter.readEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    PrivateCloudNodeConverter.toJson(this, json);
    return json;
  }

  public FeCloudId getCloudId() {
    return cloudId;
  }

  public void setCloudId(FeCloudId cloudId) {
    this.cloudId = cloudId;
  }

  @Override
  public void accept(TextTable textTable) {
    // Needs a non-null cloudId; the second cell is "Private " followed by its toString.
    textTable.addCell(getName()).addCell("Private " + cloudId.toString());
  }
}
