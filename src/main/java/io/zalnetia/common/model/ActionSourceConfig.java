/*
 * Holds one FeActionSource and converts it to and from JSON. Both directions are handed to
 * ActionSourceConfigConverter, which stores the value under the "source" key as a string.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ActionSourceConfig {

  public ActionSourceConfig(final FeActionSource source) {
    this.source = source;
  }

  /**
   * If "source" is missing or is not a string, source stays null.
   */
  public ActionSourceConfig(final JsonObject source) {
    ActionSourceConfigConverter.readEntries(source, this);
  }

  public JsonObject toJson() {
    final JsonObject json = new JsonObject();
    ActionSourceConfigConverter.writeJson(this, json);
    return json;
  }
  
  private FeActionSource source;

  public FeActionSource getSource() {
    return source;
  }

  public void setSource(FeActionSource source) {
    this.source = source;
  }
}
