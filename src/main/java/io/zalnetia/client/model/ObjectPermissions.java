/*
 * Pairs a prefix with the permitted actions; being a Set, it keeps each action at most once.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Data;

@Data
public class ObjectPermissions {
    @JsonProperty("prefix")
    private String prefix;

    @JsonProperty("actions")
    private Set<ObjectPermissionsActionEnum> actions;
}
