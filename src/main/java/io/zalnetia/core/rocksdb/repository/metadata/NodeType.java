/*
 * Classifies metadata nodes as file, directory, fragment or volume, each tied to an FeObjectType,
 * with DIR and FRAGMENT both mapping to FOLDER.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.common.model.object.FeObjectType;

import java.util.Objects;

public enum NodeType {
  @JsonProperty("FILE")
  FILE("FILE", FeObjectType.FILE),
  @JsonProperty("DIR")
  DIR("DIR", FeObjectType.FOLDER),
  @JsonProperty("FRAGMENT")
  FRAGMENT("FRAGMENT", FeObjectType.FOLDER),
  @JsonProperty("VOLUME")
  VOLUME("VOLUME", FeObjectType.VOLUME);

  public String getAsString() {
    return value;
  }

  /**
   * Parses case-insensitively, so "dir" and "Dir" both give DIR, and also accepts "SHARED_FOLDER"
   * as VOLUME; unlike valueOf, null or any other text returns null rather than throwing.
   */
  public static NodeType getNodeType(String value) {
    if (value == null) {
      return null;
    } else if (value.equalsIgnoreCase(FILE.getAsString())) {
      return FILE;
    } else if (value.equalsIgnoreCase(DIR.getAsString())) {
      return DIR;
    } else if (value.equalsIgnoreCase(FRAGMENT.getAsString())) {
      return FRAGMENT;
    } else if (value.equalsIgnoreCase(VOLUME.getAsString())) {
      return VOLUME;
    } else if (value.equalsIgnoreCase("SHARED_FOLDER")) {
      // alias for VOLUME
      return VOLUME;
    }
    return null;
  }

  private final String value;
  private final FeObjectType objectType;

  NodeType(String value, FeObjectType objectType) {
    this.value = Objects.requireNonNull(value);
    this.objectType = Objects.requireNonNull(objectType);
  }

  public boolean isFile() {
    return this == NodeType.FILE;
  }
  /**
   * Every type except FILE is a container; of those, only FRAGMENT and VOLUME also count as
   * fragment roots.
   */
  public boolean isContainer() {
    return this == NodeType.DIR || this == NodeType.FRAGMENT || this == NodeType.VOLUME;
  }
  public boolean isFragmentRoot() {
    return this == NodeType.FRAGMENT || this == NodeType.VOLUME;
  }

  public FeObjectType toObjectType() {
    return objectType;
  }
}
