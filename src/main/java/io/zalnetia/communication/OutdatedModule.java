/*
 * Names the two modules that can be reported as outdated.
 */
package io.zalnetia.communication;

public enum OutdatedModule {
    ZERO_KNOWLEDGE_PROTOCOL,
    METADATA_SERIALIZATION
}
