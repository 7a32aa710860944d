/*
 * Maps each node protocol to a lowercase wire string and back. fromValue matches
 * case-insensitively and returns null for unknown or null input, while serialize and deserialize
 * simply delegate to toString and fromValue.
 */
package io.zalnetia.common.model;

public enum FeOnPremNodeProtocol {
    S3("s3"),
    SMB("smb");

    private final String value;

    FeOnPremNodeProtocol(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Linear scan over the constants, so "SMB" or "smb" both give SMB. A null argument returns
     * null because equalsIgnoreCase(null) is false.
     */
    public static FeOnPremNodeProtocol fromValue(String value) {
        for (FeOnPremNodeProtocol t : FeOnPremNodeProtocol.values()) {
            if (t.value.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Calls toString on the argument, so passing null throws NullPointerException instead of
     * returning null.
     */
    public static String serialize(FeOnPremNodeProtocol protocol) {
        return protocol.toString();
    }

    public static FeOnPremNodeProtocol deserialize(String value) {
        return FeOnPremNodeProtocol.fromValue(value);
    }
}
