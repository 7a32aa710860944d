/*
 * Unchecked exception with no message or extra state.
 */
package io.zalnetia;

public class GenericRuntimeException extends RuntimeException {

}
