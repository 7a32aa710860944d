/*
 * Lists node operation kinds; JSON uses the upper-case constant name, while toString gives the
 * lower-case label, such as "create" for CREATE.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum NodeOperationType {
  @JsonProperty("CREATE")
  CREATE("create"),
  @JsonProperty("DELETE")
  DELETE("delete"),
  @JsonProperty("RENAME")
  RENAME("rename"),
  @JsonProperty("DUMMY")
  DUMMY("dummy"),
  @JsonProperty("VERSION")
  VERSION("version");

  private final String value;

  NodeOperationType(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
