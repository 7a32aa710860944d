package io.zalnetia;

/**
 * The Selection variant that names one volume (its key).
 */
public record NonEmptySelection(String key) implements Selection {
}
