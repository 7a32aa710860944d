/*
 * Two accessibility states for a volume; toString gives lower-case text such as air-gapped.
 */
package io.zalnetia.core.configuration.zalnetia.accessibility;

public enum VolumeAccessibilityType {
    ACCESSIBLE,
    AIR_GAPPED;

    @Override
    public String toString() {
        return switch (this) {
            case ACCESSIBLE -> "accessible";
            case AIR_GAPPED -> "air-gapped";
        };
    }
}
