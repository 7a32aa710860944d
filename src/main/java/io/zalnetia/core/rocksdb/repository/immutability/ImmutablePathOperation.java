/*
 * Sealed base of the create, delete and rename path operations. Jackson picks the subclass from
 * the existing "t" property, which each subclass writes through getType, so the letters in
 * JsonSubTypes and in Type must stay the same.
 */
package io.zalnetia.core.rocksdb.repository.immutability;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "t"
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ImmutablePathCreate.class, name = "c"),
    @JsonSubTypes.Type(value = ImmutablePathDelete.class, name = "d"),
    @JsonSubTypes.Type(value = ImmutablePathRename.class, name = "r")
})
public abstract sealed class ImmutablePathOperation permits ImmutablePathCreate, ImmutablePathDelete, ImmutablePathRename {

    public enum Type {
        @JsonProperty("c")
        CREATE,

        @JsonProperty("d")
        DELETE,

        @JsonProperty("r")
        RENAME
    }

    @JsonProperty("t")
    public abstract Type getType();
}
