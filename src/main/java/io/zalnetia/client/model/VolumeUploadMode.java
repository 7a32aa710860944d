/*
 * Binds volume upload modes to JSON strings and looks them up through a static map built once from
 * the toString values; ofString throws on an unknown string, so isValidString can be used to check
 * first.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum VolumeUploadMode {
    ASYNCHRONOUS_N4_F1_K2("async-n4-f1-k2"),
    SYNCHRONOUS_N4_F1_K3("sync-n4-f1-k3");

    final private String value;
    /**
     * Keyed by toString, which returns the JSON value; the unmodifiable-map collector also throws
     * on duplicate keys when the class loads.
     */
    private static final Map<String, VolumeUploadMode> byJsonValue = Stream.of(VolumeUploadMode.values())
            .collect(Collectors.toUnmodifiableMap(VolumeUploadMode::toString, Function.identity()));

    VolumeUploadMode(String value) {
        this.value = Objects.requireNonNull(value);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    public static VolumeUploadMode ofString(String value) {
        var target = byJsonValue.get(value);
        if (target != null) {
            return target;
        }
        throw new IllegalArgumentException("Invalid VolumeUploadMode value");
    }

    public static boolean isValidString(String value) {
        return byJsonValue.containsKey(value);
    }
}
