package io.zalnetia;

/**
 * A cloud fragment could not be merged into the local metadata, for example because its data
 * could not be read.
 */
public class MergeFailedException extends ReasonFailureException {
}
