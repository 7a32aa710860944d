/*
 * Wraps a list of RollbackInfo entries under the rollbackInfoList JSON key; Lombok adds getters,
 * setters and both constructors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** List of rollback info entries. */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RollbackInfoList {
  @JsonProperty("rollbackInfoList")
  private List<RollbackInfo> rollbackInfoList;
}
