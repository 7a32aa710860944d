/*
 * Checked exception with no members of its own, so it signals only by its type.
 */
package io.zalnetia;

public class StreamException extends Exception {
}
