/*
 * Holds a legal-hold flag and a retention setting, made of an enabled flag, a mode and an
 * expiration in epoch milliseconds. It converts them to and from a four-element JSON array.
 * serialize writes legal hold, retention enabled, mode code and expiration in that order, with
 * null for an unset mode or date, and parse reads the same positions back. isRetentionActive and
 * isGovernanceHold combine the flags, and legal hold takes precedence in both.
 */
package io.zalnetia.core.rocksdb.repository.metadata.s3Configuration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;

import java.io.IOException;
import java.time.Instant;

public class ObjectLockConfiguration {

    /**
     * The array's length, four, is the smallest element count parse accepts, and the names follow
     * the positions serialize writes.
     */
    public static String[] propertyNames() {
        return new String[]{"legalHold", "objectRetention", "retentionMode", "expirationDate"};
    }

    private boolean retentionEnabled;
    private boolean legalHold;
    private S3RetentionMode retentionMode;
    /**
     * Boxed so that an unset date can be null and be written as JSON null.
     */
    private Long expirationDate;

    public ObjectLockConfiguration() {
    }

    public ObjectLockConfiguration(ArrayNode json) throws ReasonFailureException, ReasonException {
        parse(json);
    }

    public ObjectLockConfiguration withLegalHold() {
        legalHold = true;
        return this;
    }

    /**
     * Sets all three retention fields together and leaves legal hold as it is.
     */
    public ObjectLockConfiguration withRetention(S3RetentionMode mode, long expirationDate) {
        this.retentionEnabled = true;
        this.retentionMode = mode;
        this.expirationDate = expirationDate;
        return this;
    }

    public boolean isLegalHold() {
        return legalHold;
    }

    public void setLegalHold(boolean legalHold) {
        this.legalHold = legalHold;
    }

    public boolean isObjectRetention() {
        return retentionEnabled;
    }

    public void setObjectRetention(boolean enabled) {
        this.retentionEnabled = enabled;
    }

    public S3RetentionMode getRetentionMode() {
        return retentionMode;
    }

    public void setRetentionMode(S3RetentionMode retentionMode) {
        this.retentionMode = retentionMode;
    }

    public Long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isRetentionActive() {
        if (legalHold)
            return true;
        if (retentionEnabled)
            return expirationDate > Instant.now().toEpochMilli();
        return false;
    }

    public boolean isGovernanceHold() {
        // A legal hold reports false here even when governance retention is also set.
        if (legalHold)
            return false;
        return  retentionEnabled && retentionMode == S3RetentionMode.GOVERNANCE;
    }

    public void serialize(JsonGenerator gen) throws IOException {
        gen.writeStartArray();
        gen.writeBoolean(legalHold);
        gen.writeBoolean(retentionEnabled);
        // Positions stay fixed, so absent values are written as null rather than skipped.
        if (retentionMode == null) {
            gen.writeNull();
        } else {
            gen.writeString(retentionMode.asString());
        }
        if (expirationDate == null) {
            gen.writeNull();
        } else {
            gen.writeNumber(expirationDate);
        }
        gen.writeEndArray();
    }

    private void parse(ArrayNode json) throws ReasonFailureException, ReasonException {
        // Arrays shorter than four elements fail, and extra elements are ignored.
        if (json.size() < ObjectLockConfiguration.propertyNames().length) {
            throw new ReasonFailureException();
        }

        // asBoolean converts without throwing, and a node it can't read as true yields false.
        legalHold = json.get(0).asBoolean();
        retentionEnabled = json.get(1).asBoolean();

        var retentionModeNode = json.get(2);
        if (!retentionModeNode.isNull()) {
            // A code that matches no constant leaves retentionMode null.
            retentionMode = S3RetentionMode.fromString(retentionModeNode.asText());
        }

        var expirationDateNode = json.get(3);
        if (!expirationDateNode.isNull()) {
            // A JSON null leaves expirationDate null, matching what serialize writes for an unset
            // date.
            expirationDate = expirationDateNode.asLong();
        }
    }
}
