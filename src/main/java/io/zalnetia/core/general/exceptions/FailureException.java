/*
 * Checked exception with no fields, messages or constructors of its own.
 */
package io.zalnetia.core.general.exceptions;

public class FailureException extends Exception {
}
