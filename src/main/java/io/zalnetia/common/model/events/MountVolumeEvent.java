/*
 * Holds a volume-mount server event that carries a phase, an id and a name, and converts it to and
 * from JSON through MountVolumeEventConverter. The field constructor fixes the type to
 * MOUNT_VOLUME. The JSON constructor sets the type from the eventType entry when that entry is a
 * string.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class MountVolumeEvent extends ServerEvent {

  private ServerEventMountPhase phase;

  private String id;

  private String name;

  /**
   * The arguments come in the order phase, name, id, which is not the order the fields are
   * declared in.
   */
  public MountVolumeEvent(ServerEventMountPhase phase, String name, String id) {
    super(ServerEventType.MOUNT_VOLUME);
    this.phase = phase;
    this.name = name;
    this.id = id;
  }

  /**
   * id, name and phase have no initial values, so any of them that is missing from the JSON or not
   * a string stays null.
   */
  public MountVolumeEvent(JsonObject json) {
    super(json);
    MountVolumeEventConverter.readEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    MountVolumeEventConverter.writeJson(this, json);
    return json;
  }

  public ServerEventMountPhase getPhase() {
    return this.phase;
  }

  public void setPhase(ServerEventMountPhase phase) {
    this.phase = phase;
  }
  
  public String getId() {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
