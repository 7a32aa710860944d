/*
 * Unchecked Error subtype with no fields or constructors of its own.
 */
package io.zalnetia.core.general.exceptions;

public class CriticalError extends Error {
}
