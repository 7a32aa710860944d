/*
 * Gives each named extended attribute a fixed string key, read through getKey. The constants named
 * OLD, such as WINFSP_OLD_RP, have their own longer key strings that differ from their
 * counterparts, such as WINFSP_REPARSE_POINT.
 */
package io.zalnetia.core;

import java.util.Objects;

public enum ZalnetiaXAttrs {
    S3_MD5_TAG("ZALNETIA_MD5"),
    S3_CONTENT_TYPE("ZALNETIA_CT"),
    S3_FILE_FLAGS("ZALNETIA_FF"),
    ROLLBACK_INFO("ZALNETIA_RI"),
    IMMUTABILITY_INFO("ZALNETIA_IM"),
    IMMUTABILITY_RECURSIVE_INFO("ZALNETIA_IM_R"),
    IMMUTABILITY_LAST_MODIFIED("ZALNETIA_IM_LM"),
    WINFSP_REPARSE_POINT("ZALNETIA_RP"),
    WINFSP_FILE_ATTRIBUTES("ZALNETIA_FA"),
    WINFSP_SECURITY_DESCRIPTOR("ZALNETIA_SD"),
    TRASH_VERSIONING_SIZE_LIVE_NODES("ZALNETIA_TV"),
    WINFSP_OLD_RP("ZALNETIA_WINFSP_REPARSEPOINT"),
    WINFSP_OLD_FA("ZALNETIA_WINFSP_FILEATTRIBUTES"),
    WINFSP_OLD_SD("ZALNETIA_WINFSP_RAWSECURITYDESCRIPTOR"),
    WINFSP_OLD_OLD_SD("ZALNETIA_WINFSP_SECURITYDESCRIPTOR"),
    S3_OLD_UPLOAD_ID("ZALNETIA_UPLOAD_ID"),
    ;

    private final String key;

    ZalnetiaXAttrs(String key) {
        // requireNonNull makes a null key fail while the enum class initialises, so getKey never
        // returns null.
        this.key = Objects.requireNonNull(key);
    }

    public String getKey() {
        return key;
    }
}
