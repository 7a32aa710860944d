/*
 * Names the seven progress kinds. Each carries a JSON value equal to a UserActionProgress subtype
 * name, a camel-case type id, and a boolean flag exposed through isCaseInsensitiveId.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public enum UserActionProgressType
{
    @JsonProperty("1")
    DOWNLOAD_OBJECT("downloadObject", true),

    @JsonProperty("2")
    REHYDRATE_OBJECT("rehydrateObject", true),

    @JsonProperty("3")
    DELETE_OBJECT("deleteObject", true),

    /**
     * CLEAN_CACHE and ROLLBACK_VOLUME are the only two kinds whose flag is false.
     */
    @JsonProperty("4")
    CLEAN_CACHE("cleanCache", false),

    @JsonProperty("5")
    ROLLBACK_VOLUME("rollbackVolume", false),

    @JsonProperty("6")
    DELETE_TRASH("deleteTrash", true),

    @JsonProperty("7")
    DELETE_ALL_TRASH_VERSIONS("deleteAllTrashVersions", true);

    private final String typeId;
    private final boolean caseInsensitiveId;

    UserActionProgressType(String typeId, boolean caseInsensitiveId)
    {
        // A null id is rejected when the constants load.
        this.typeId = Objects.requireNonNull(typeId);
        this.caseInsensitiveId = caseInsensitiveId;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public boolean isCaseInsensitiveId()
    {
        return caseInsensitiveId;
    }
}
