package io.zalnetia;

/**
 * An aggregated object already uploaded but not yet referenced by the metadata in the cloud: when
 * it was uploaded (epoch milliseconds) and its size.
 */
public record JuvenileMeta(long uploadedAt, int size) {
}
