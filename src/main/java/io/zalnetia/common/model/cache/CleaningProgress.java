/*
 * Holds whether a cache cleaning is running and an integer progress value, and serializes them to
 * JSON through the generated converter; no JSON constructor is declared, so reading back goes
 * through CleaningProgressConverter.fromJson on an existing instance.
 */
package io.zalnetia.common.model.cache;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * Progress of cleaning a cache.
 */
@DataObject(generateConverter = true)
public class CleaningProgress {
  private boolean cleaning;
  private int progress;

  public CleaningProgress(boolean cleaning, int progress) {
    this.cleaning = cleaning;
    this.progress = progress;
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    CleaningProgressConverter.toJson(this, json);
    return json;
  }

  public boolean isCleaning() {
    return cleaning;
  }

  public void setCleaning(boolean cleaning) {
    this.cleaning = cleaning;
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }
}
