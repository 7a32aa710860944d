/*
 * Checked exception whose message names the rejected protocol version number.
 */
package io.zalnetia;

public class UnsupportedVersionException extends Exception {

    public UnsupportedVersionException(int version) {
        super("Invalid ZeroKnowledge Protocol version (" + version + ")");
    }

}
