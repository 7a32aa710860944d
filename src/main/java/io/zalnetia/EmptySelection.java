/*
 * Record with no fields that stands for the empty case of the sealed Selection.
 */
package io.zalnetia;

public record EmptySelection() implements Selection {
}
