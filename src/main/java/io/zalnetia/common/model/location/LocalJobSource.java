package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;

/**
 * A job source on the local machine; it has only the shared fields.
 */
public final class LocalJobSource extends FeJobSourceBase {

  public LocalJobSource(String id, String name, String description, int usage,
      FeJobSourceConnectionState connectionState, String connectionError) {
    super(id, name, description, FeJobSourceType.LOCAL, usage, connectionState, connectionError);
  }

  public LocalJobSource(JsonObject json) {
    super(json);
  }
}
