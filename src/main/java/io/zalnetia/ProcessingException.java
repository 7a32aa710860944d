/*
 * Checked exception with no message or fields.
 */
package io.zalnetia;

public class ProcessingException extends Exception {

}
