/*
 * Lists the seven kinds of user-action progress, each with a wire value used in JSON and a display
 * value returned by toString. The converters call serialize to write the type and deserialize to
 * read it back; deserialize goes through fromValue, a case-insensitive scan that returns null when
 * nothing matches.
 */
package io.zalnetia.common.model.userActions.progress;

public enum FeUserActionProgressType {
    DOWNLOAD_OBJECT("downloadObject", "download"),
    REHYDRATE_OBJECT("rehydrateObject", "rehydrate"),
    DELETE_OBJECT("deleteObject", "delete"),
    CLEAN_CACHE("cleanCache", "clean-cache"),
    ROLLBACK_VOLUME("rollbackVolume", "rollback"),
    DELETE_TRASH("deleteTrash", "delete-trash"),
    DELETE_ALL_TRASH_VERSIONS("deleteAllTrashVersions", "delete-all-trash-versions"),
    ;

    /**
     * The wire form, for example "cleanCache". serialize and fromValue both use this field.
     */
    private final String value;
    /**
     * The display form, for example "clean-cache", returned by toString and never used for
     * parsing.
     */
    private final String prettyValue;

    private FeUserActionProgressType(String value, String prettyValue) {
        this.value = value;
        this.prettyValue = prettyValue;
    }

    public static String serialize(FeUserActionProgressType in) {
        // Throws NullPointerException on null input. The converters check for null before calling
        // it.
        return in.value;
    }

    public static FeUserActionProgressType deserialize(String in) {
        return FeUserActionProgressType.fromValue(in);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return prettyValue;
    }

    public static FeUserActionProgressType fromValue(String value) {
        // A linear scan over all constants: "DELETETRASH" or "deletetrash" both match
        // DELETE_TRASH, while the display form "delete-trash" does not, and null matches nothing.
        for (FeUserActionProgressType b : FeUserActionProgressType.values()) {
            if (b.value.equalsIgnoreCase(value)) {
                return b;
            }
        }
        return null;
    }

}
