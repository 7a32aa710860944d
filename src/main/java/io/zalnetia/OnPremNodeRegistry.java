/*
 * Keeps storage endpoint configs by node id, optional per-node proxy settings and a set of pending
 * ids, all changed together under one lock. Putting a node marks its id pending, and removePending
 * clears that mark and reports whether it was set. Removing nodes by key or by entry drops their
 * pending marks and proxy settings in the same pass, and clear empties all three collections.
 * Reads take no lock. Nodes and proxy settings can be written out as JSON, and only the proxy
 * settings can be loaded back, replacing all of them at once.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.core.general.onPrem.proxy.OnPremProxySettings;
import io.zalnetia.core.general.onPrem.proxy.ProxySettingsMap;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.collections4.keyvalue.UnmodifiableMapEntry;
import org.apache.commons.collections4.map.UnmodifiableEntrySet;
import org.apache.commons.collections4.set.UnmodifiableSet;

public final class OnPremNodeRegistry {

  private final ConcurrentMap<String, StorageEndpointConfig> nodes = new ConcurrentHashMap<>();
  private final ProxySettingsMap proxySettings = new ProxySettingsMap();
  /**
   * Ids put since their last removePending. Because this is a set, putting an id again while it is
   * pending still leaves a single mark.
   */
  private final Set<String> pendingIds = ConcurrentHashMap.newKeySet();
  private final Object lock = new Object();

  public OnPremNodeRegistry() {}

  /**
   * Returns true only for the first call after a put. A second call, or a call for an id never
   * put, returns false.
   */
  public boolean removePending(String nodeId) {
    synchronized (this.lock) {
      return this.pendingIds.remove(nodeId);
    }
  }

  public boolean hasNode(String nodeId) {
    return this.nodes.containsKey(nodeId);
  }

  public Optional<StorageEndpointConfig> getNode(String nodeId) {
    return Optional.ofNullable(this.nodes.get(nodeId));
  }

  public void putNode(String nodeId, StorageEndpointConfig node) {
    synchronized (this.lock) {
      this.nodes.put(nodeId, node);
      // The mark is set even when the id already had a node, so replacing a config makes the id
      // pending again.
      this.pendingIds.add(nodeId);
    }
  }

  public Optional<OnPremProxySettings> getProxySettings(String nodeId) {
    return Optional.ofNullable(this.proxySettings.get(nodeId));
  }

  /**
   * Yields one entry per current node id, with an empty Optional where that node has no settings.
   * Settings stored for ids that are not nodes are left out.
   */
  public Stream<Map.Entry<String, Optional<OnPremProxySettings>>> proxySettingsEntries() {
    return this.nodes.keySet().stream()
            .map(k -> Map.entry(k, this.getProxySettings(k)));
  }

  /**
   * @return {@code true} if there was no previous proxy settings set for the given node <b>or</b>
   * it was different than {@code proxySettings}; {@code false} otherwise.
   */
  public boolean putProxySettings(String nodeId, OnPremProxySettings proxySettings) {
    synchronized (this.lock) {
      // requireNonNull keeps null out of the map, so a null old value means no previous entry.
      // Equal settings give false, and any settings for a new id give true.
      var old = this.proxySettings.put(nodeId, Objects.requireNonNull(proxySettings, "proxySettings"));
      return old == null || !old.equals(proxySettings);
    }
  }

  /**
   * The views here and below are live: they follow later changes and reject changes made through
   * them.
   */
  public Set<String> getNodeIds() {
    return UnmodifiableSet.unmodifiableSet(this.nodes.keySet());
  }

  public Set<Map.Entry<String, StorageEndpointConfig>> getNodeEntries() {
    return UnmodifiableEntrySet.unmodifiableEntrySet(this.nodes.entrySet());
  }

  /**
   * @param nodeIdTest A test for the node id.
   *
   * @return {@code true} if the collection of nodes was modified.
   */
  public boolean removeNodesByKey(Predicate<? super String> nodeIdTest) {
    synchronized (this.lock) {
      // removeIf on the key view deletes each matching node from the map itself. The pending mark
      // and settings are removed in the same callback, still under the lock. The result is true if
      // at least one node matched.
      return this.nodes.keySet().removeIf(nodeId -> {
        if (nodeIdTest.test(nodeId)) {
          this.pendingIds.remove(nodeId);
          this.proxySettings.remove(nodeId);
          return true;
        }
        return false;
      });
    }
  }

  /**
   * @param entryTest A test for the entry. Can assume that the entry is unmodifiable.
   *
   * @return {@code true} if the collection of nodes was modified.
   */
  public boolean removeNodesByEntry(Predicate<? super Map.Entry<String, StorageEndpointConfig>> entryTest) {
    synchronized (this.lock) {
      return this.nodes.entrySet().removeIf(entry -> {
        // The predicate sees an unmodifiable entry, so calling setValue on it throws
        // UnsupportedOperationException instead of changing the stored config.
        if (entryTest.test(new UnmodifiableMapEntry<>(entry))) {
          this.pendingIds.remove(entry.getKey());
          this.proxySettings.remove(entry.getKey());
          return true;
        }
        return false;
      });
    }
  }

  public void clear() {
    synchronized (this.lock) {
      this.nodes.clear();
      this.proxySettings.clear();
      this.pendingIds.clear();
    }
  }

  public JsonNode nodesToJson(ObjectMapper mapper) {
    return mapper.valueToTree(this.nodes);
  }

  public JsonNode proxySettingsToJson(ObjectMapper mapper) {
    return mapper.valueToTree(this.proxySettings);
  }

  public void loadProxySettingsFromJson(JsonNode json, ObjectMapper mapper) throws JsonProcessingException {
    synchronized (this.lock) {
      // The JSON is parsed before the current settings are cleared, so a parse failure leaves the
      // old settings in place.
      var loaded = mapper.treeToValue(json, ProxySettingsMap.class);
      this.proxySettings.clear();
      this.proxySettings.putAll(loaded);
    }
  }
}
