/*
 * Pairs a MetadataFragment with an optional block id that stays null until it is set.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.MetadataFragment;

import java.util.Objects;

public class FragmentHolder {
  private final MetadataFragment fragment;
  private Long blockId;

  public FragmentHolder() {
    this.fragment = new MetadataFragment();
    this.blockId = null;
  }

  @JsonCreator
  public FragmentHolder(
      @JsonProperty("1") MetadataFragment fragment, @JsonProperty("2") Long blockId) {
    this.fragment = Objects.requireNonNull(fragment);
    this.blockId = blockId;
  }

  public FragmentHolder copy() {
    // Copies the fragment through its own copy method and reuses the block id value, which is an
    // immutable Long.
    return new FragmentHolder(fragment.copy(), blockId);
  }

  @JsonProperty("1")
  public MetadataFragment getFragment() {
    return fragment;
  }

  @JsonProperty("2")
  public Long getBlockId() {
    return blockId;
  }

  @JsonIgnore
  public void setBlockId(Long value) {
    this.blockId = value;
  }

  @JsonIgnore
  public void reset(boolean retain) {
    if (retain) {
      fragment.clear();
    }
    blockId = null;
  }
}
