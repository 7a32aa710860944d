/*
 * Holds two flags, versioned and MFA delete, packed into one number for JSON. serialize writes
 * that number and the int constructor decodes it. The pair round-trips: 3 decodes to both flags
 * on, and serialize writes them back as 3.
 */
package io.zalnetia.core.rocksdb.repository.metadata.s3Configuration;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class VersioningConfiguration {
    private boolean versioned;
    private boolean mfaDeleteEnabled;

    public VersioningConfiguration() {
        versioned = false;
        mfaDeleteEnabled = false;
    }

    public VersioningConfiguration(int num) {
        decode(num);
    }

    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    public boolean isMfaDeleteEnabled() {
        return mfaDeleteEnabled;
    }

    public void setMfaDeleteEnabled(boolean mfaDeleteEnabled) {
        this.mfaDeleteEnabled = mfaDeleteEnabled;
    }

    // Written as a number: 1 = versioned, 2 = MFA delete, 3 = both
    public void serialize(JsonGenerator gen) throws IOException {
        // Both flags off writes 0, which is also what S3Configuration writes for absent
        // versioning.
        int num = 0;
        // Both flags are tested first, so that 3 takes precedence over the single-flag cases.
        if (versioned && mfaDeleteEnabled) {
            num =  3;
        } else if (versioned) {
            num = 1;
        } else if (mfaDeleteEnabled) {
            num = 2;
        }
        gen.writeNumber(num);
    }

    private void decode(int n) {
        // Any number outside 1 to 3, including 0 and negatives, leaves both flags off, so bad
        // input reads as no versioning.
        switch (n) {
            case 1:
                versioned = true;
                mfaDeleteEnabled = false;
                break;
            case 2:
                versioned = false;
                mfaDeleteEnabled = true;
                break;
            case 3:
                versioned = true;
                mfaDeleteEnabled = true;
                break;
            default:
                versioned = false;
                mfaDeleteEnabled = false;
        }
    }
}
