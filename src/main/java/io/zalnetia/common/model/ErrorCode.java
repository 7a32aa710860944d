/*
 * Enumerates error codes, each paired with the string used when it is serialized. serialize and
 * toString both give that string. deserialize and fromValue find a constant by a case-insensitive
 * scan of the values and return null when nothing matches, including null input. The two-factor
 * codes serialize to strings that begin with "2FA", not with the constant name.
 */
package io.zalnetia.common.model;

public enum ErrorCode {
    ALREADY_INITIALIZED("alreadyInitialized"),
    DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL("deprecatedZeroKnowledgeProtocol"),
    OUTDATED_APP("outdatedApp"),
    LOGIN_IN_PROGRESS("loginInProgress"),
    REMEMBER_ME_FAILED("rememberMeFailed"),
    MOUNTING_IN_PROGRESS("mountingInProgress"),
    FAILED_TESTS("failedTests"),
    TFA_REQUIRED("2FARequired"),
    TFA_EXPIRED("2FAExpired"),
    FAILED_MIGRATION("failedMigration"),
    FOLDER_ALREADY_EXISTS("folderAlreadyExists"),
    TRASH_PATH_AMBIGUOUS("trashPathAmbiguous"),
    SMB_SHARE_CONFLICT("smbShareConflict")
    ;

    private final String value;

    ErrorCode(String v) {
        value = v;
    }

    /**
     * Uses toString, which returns the wire value, not the constant name.
     */
    public static String serialize(ErrorCode code) {
        return code.toString();
    }

    public static ErrorCode deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * equalsIgnoreCase is false for null, so a null v falls through to the null return instead of
     * throwing.
     */
    public static ErrorCode fromValue(String v) {
      for (ErrorCode b : ErrorCode.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
