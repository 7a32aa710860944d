package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

/**
 * Edits an SMB job source; null fields keep the stored values.
 */
public class UpdateJobSmbSourceRequest extends CreateJobSmbSourceRequest {

  public UpdateJobSmbSourceRequest(String name, String description, String hostname, String domain,
      String shareName, String username, String password) {
    super(name, description, hostname, domain, shareName, username, password);
  }

  public UpdateJobSmbSourceRequest(JsonObject json) {
    super(json);
  }

  @Override
  protected String type() {
    return null;
  }
}
