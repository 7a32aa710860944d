/*
 * Jackson-mapped holder of three strings (id, name and color), with Lombok supplying accessors,
 * equality and toString, and missing keys stay null.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VolumeTemplate {
    @JsonProperty("id") String id;
    @JsonProperty("name") String name;
    @JsonProperty("color") String color;
}
