/*
 * Sealed marker type with exactly two permitted implementations, EmptySelection and
 * NonEmptySelection.
 */
package io.zalnetia;

public sealed interface Selection permits EmptySelection, NonEmptySelection {

}
