/*
 * Keeps the known job sources by id, together with optional per-source proxy settings, in two maps
 * that every write changes under one lock. Reads take no lock, so a reader may see a source before
 * its settings are put. Removing or clearing drops both the source and its settings, while
 * putSource leaves any existing settings as they are. Both maps can be written out as JSON, and
 * only the proxy settings can be loaded back, replacing all of them at once.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettingsMap;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import org.apache.commons.collections4.collection.UnmodifiableCollection;
import org.apache.commons.collections4.map.UnmodifiableEntrySet;
import org.apache.commons.collections4.set.UnmodifiableSet;

public final class FileSyncSourceRegistry {

  private final ConcurrentMap<String, JobSource> sources = new ConcurrentHashMap<>();
  private final JobSourceProxySettingsMap proxySettings = new JobSourceProxySettingsMap();
  /**
   * Guards every change so that a removal or clear updates both maps together. hasSource,
   * getSource and the other reads do not take it.
   */
  private final Object lock = new Object();

  public FileSyncSourceRegistry() {}

  public boolean hasSource(String sourceUID) {
    return this.sources.containsKey(sourceUID);
  }

  public Optional<JobSource> getSource(String sourceUID) {
    return Optional.ofNullable(this.sources.get(sourceUID));
  }

  public void putSource(String sourceUID, JobSource source) {
    synchronized (this.lock) {
      this.sources.put(sourceUID, source);
    }
  }

  public void removeSource(String sourceUID) {
    synchronized (this.lock) {
      this.sources.remove(sourceUID);
      // The settings are dropped with the source, so a later source put under the same id starts
      // with none.
      this.proxySettings.remove(sourceUID);
    }
  }

  public Optional<JobSourceProxySettings> getProxySettings(String sourceUID) {
    return Optional.ofNullable(this.proxySettings.get(sourceUID));
  }

  /**
   * Yields one entry per current source id, with an empty Optional where that source has no
   * settings. Settings stored for an id that is not a source are left out. The stream reads the
   * live key set, so changes made while it is consumed show up as the concurrent map's weakly
   * consistent iteration allows.
   */
  public Stream<Map.Entry<String, Optional<JobSourceProxySettings>>> proxySettingsEntries() {
    return this.sources.keySet().stream()
            .map(k -> Map.entry(k, this.getProxySettings(k)));
  }

  /**
   * @return {@code true} if there was no previous proxy settings set for the given source <b>or</b>
   * it was different than {@code proxySettings}; {@code false} otherwise.
   */
  public boolean putProxySettings(String sourceUID, JobSourceProxySettings proxySettings) {
    synchronized (this.lock) {
      // requireNonNull keeps null out of the map, so a null old value can only mean there was no
      // entry. Putting settings equal to the current ones returns false, and putting any settings
      // for a new id returns true.
      var old = this.proxySettings.put(sourceUID, Objects.requireNonNull(proxySettings, "proxySettings"));
      return old == null || !old.equals(proxySettings);
    }
  }

  /**
   * This view and the two below are live: they reflect later puts and removals but reject changes
   * made through them.
   */
  public Set<String> getSourceIds() {
    return UnmodifiableSet.unmodifiableSet(this.sources.keySet());
  }

  public Collection<JobSource> getSources() {
    return UnmodifiableCollection.unmodifiableCollection(this.sources.values());
  }

  public Set<Map.Entry<String, JobSource>> getSourceEntries() {
    return UnmodifiableEntrySet.unmodifiableEntrySet(this.sources.entrySet());
  }

  public void clear() {
    synchronized (this.lock) {
      this.sources.clear();
      this.proxySettings.clear();
    }
  }

  public JsonNode sourcesToJson(ObjectMapper mapper) {
    return mapper.valueToTree(this.sources);
  }

  public JsonNode proxySettingsToJson(ObjectMapper mapper) {
    return mapper.valueToTree(this.proxySettings);
  }

  public void loadProxySettingsFromJson(JsonNode json, ObjectMapper mapper) throws JsonProcessingException {
    synchronized (this.lock) {
      // The JSON is parsed before the current settings are cleared, so a parse failure throws with
      // the old settings still in place. Loaded ids are not checked against the known sources.
      var loaded = mapper.treeToValue(json, JobSourceProxySettingsMap.class);
      this.proxySettings.clear();
      this.proxySettings.putAll(loaded);
    }
  }
}
