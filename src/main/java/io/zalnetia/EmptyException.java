/*
 * Checked exception with no constructor arguments, message or fields.
 */
package io.zalnetia;

public class EmptyException extends Exception {
}
