/*
 * Checked exception with no message or cause; its type alone signals the failure.
 */
package io.zalnetia;

public class TokenException extends Exception{
    public TokenException() {
        super();
    }
}
