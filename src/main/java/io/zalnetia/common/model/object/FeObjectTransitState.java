/*
 * Lists the ways an object can be in transit: uploading or downloading now, or queued for either.
 * Each constant has a wire value for JSON and a readable phrase for toString.
 */
package io.zalnetia.common.model.object;

import java.util.Objects;

public enum FeObjectTransitState {
  UPLOADING("uploading", "uploading"),
  UPLOAD_ENQUEUED("uploadEnqueued", "in queue to be uploaded"),
  DOWNLOADING("downloading", "downloading"),
  DOWNLOAD_ENQUEUED("downloadEnqueued", "in queue to be downloaded");

  private final String value;
  private final String prettyValue;

  FeObjectTransitState(String value, String prettyValue) {
    // Both strings are checked for null when the constants are created, so toString can return
    // prettyValue directly.
    this.value = Objects.requireNonNull(value);
    this.prettyValue = Objects.requireNonNull(prettyValue);
  }

  public static String serialize(FeObjectTransitState value) {
    return value.getValue();
  }

  public static FeObjectTransitState deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return prettyValue;
  }  public static FeObjectTransitState fromValue(String value) {
    // Ignores case, so "UPLOADENQUEUED" gives UPLOAD_ENQUEUED. Null or unmatched input returns
    // null.
    for (FeObjectTransitState val : values()) {
      if (val.value.equalsIgnoreCase(value)) {
        return val;
      }
    }
    return null;
  }


}
