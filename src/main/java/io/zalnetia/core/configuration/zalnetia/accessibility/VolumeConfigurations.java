/*
 * Keeps the volume configurations keyed by uid in a ConcurrentHashMap, and converts the whole map
 * to and from a Jackson tree. Lookups by uid return an Optional, and getVolumeEntries exposes a
 * read-only view of the live entries, so later puts and removes show through it.
 */
package io.zalnetia.core.configuration.zalnetia.accessibility;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.commons.collections4.map.UnmodifiableEntrySet;

public class VolumeConfigurations {
    private final Map<String, VolumeConfiguration> volumes;

    public VolumeConfigurations() {
        this.volumes = new ConcurrentHashMap<>();
    }

    public Optional<VolumeConfiguration> getVolume(String uid) {
        var accessibility = volumes.get(uid);
        return Optional.ofNullable(accessibility);
    }

    public void putVolume(String uid, VolumeConfiguration accessibility) {
        // ConcurrentHashMap rejects null keys and null values with a NullPointerException.
        volumes.put(uid, accessibility);
    }

    public void removeVolume(String uid) {
        volumes.remove(uid);
    }

    public void forEachVolume(BiConsumer<? super String, ? super VolumeConfiguration> action) {
        volumes.forEach(action);
    }

    public Set<Map.Entry<String, VolumeConfiguration>> getVolumeEntries() {
        return UnmodifiableEntrySet.unmodifiableEntrySet(this.volumes.entrySet());
    }

    public void loadFrom(JsonNode conf, ObjectMapper objectMapper) {
        var parsedVolumes = objectMapper.convertValue(conf, new TypeReference<Map<String, VolumeConfiguration>>() {});
        // Conversion runs before clear, so JSON that fails to convert leaves the old map
        // untouched. Clear and putAll are two steps, though, so a concurrent reader can briefly
        // see an empty or partial map.
        volumes.clear();
        volumes.putAll(parsedVolumes);
    }

    public JsonNode toJsonTree(ObjectMapper objectMapper) {
        // Each volume is written through its JsonProperty getters, so the legacy disabledFromTime
        // and disabledToTime properties never appear in the output.
        return objectMapper.valueToTree(this.volumes);
    }
}
