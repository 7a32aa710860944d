/*
 * Keeps a case-insensitive, path-keyed map of immutability settings for one root, and logs each
 * tracked change to a backend so the change can be replayed over a newer remote snapshot. A path
 * counts as covered when it or any ancestor has an entry. serialize builds a snapshot one version
 * past the committed one and notes the backend's latest log order; commit then adopts that version
 * and trims the log by that order. applyRemoteState adopts a remote snapshot only if it is newer,
 * then replays the pending log on top of it, with all map access going through one lock.
 */
package io.zalnetia.core.directoryService.ns;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.rocksdb.repository.ImmutablePathStore;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutabilityProperties;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathCreate;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathDelete;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathLog;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathRename;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImmutabilityStore {
  /**
   * Unknown fields in a remote snapshot are ignored instead of failing deserialization.
   */
  private static final ObjectMapper objectMapper =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * A concrete type with a no-argument constructor lets Jackson build the snapshot's map with the
   * case-insensitive comparator rather than as a plain TreeMap, so "/A/" and "/a/" are one key.
   */
  public static final class CaseInsensitiveTreeMap
      extends TreeMap<String, ImmutabilityProperties> {
    public CaseInsensitiveTreeMap() {
      super(String.CASE_INSENSITIVE_ORDER);
    }
  }

  public static class Snapshot {
    private final CaseInsensitiveTreeMap entries;
    private final long version;

    /**
     * Fields serialize under the short names "1" and "2"; a snapshot without entries fails with a
     * NullPointerException.
     */
    @JsonCreator
    public Snapshot(
        @JsonProperty("1") CaseInsensitiveTreeMap entries, @JsonProperty("2") long version) {
      this.entries = Objects.requireNonNull(entries);
      this.version = version;
    }

    @JsonProperty("1")
    public CaseInsensitiveTreeMap getEntries() {
      return entries;
    }

    @JsonProperty("2")
    public long getVersion() {
      return version;
    }
  }

  private final Object lock = new Object();
  /**
   * Keys written by this class end with a slash; applyRemoteState swaps in a whole new map, so the
   * map is read and replaced only under the lock.
   */
  private CaseInsensitiveTreeMap entries = new CaseInsensitiveTreeMap();
  /**
   * committedVersion belongs to the last snapshot stored or adopted; snapshotVersion is the one
   * serialize handed out, which commit will adopt.
   */
  private long committedVersion = 0;
  private long snapshotVersion = 0;
  private final String rootPath;

  private final ImmutablePathStore backend;
  /**
   * The backend log order is read at construction and again at each serialize, and commit passes
   * it to removeOperations.
   */
  private long remoteVersion;

  public ImmutabilityStore(String rootPath, ImmutablePathStore backend) {
    this.remoteVersion = backend.getLatestOrder(rootPath);
    this.rootPath = Objects.requireNonNull(rootPath);
    this.backend = Objects.requireNonNull(backend);
  }

  private static String withTrailingSlash(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  private static String parentPath(String path) {
    // Skips a trailing slash, so both "/a/b/" and "/a/b" give "/a/"; a path with no earlier slash,
    // such as "/", gives the empty string, which ends the walk in findEntry.
    int i = path.endsWith("/") ? path.lastIndexOf("/", path.length() - 2) : path.lastIndexOf("/");
    if (i < 0) {
      return "";
    }
    return path.substring(0, i + 1);
  }

  /**
   * Climbs ancestors using floorEntry, which gives the greatest key not above the current path;
   * that key covers the path only if it is a case-insensitive prefix of it. With entries /a/ and
   * /a/b/c/, the path /a/b/x first meets /a/b/c/, which is no prefix. At /a/b/ it then meets /a/,
   * which is a prefix, and returns it.
   */
  private Map.Entry<String, ImmutabilityProperties> findEntry(String path) {
    String cur = withTrailingSlash(path);
    synchronized (lock) {
      while (!cur.isEmpty()) {
        var entry = entries.floorEntry(cur);
        if (entry != null && CommonUtils.startsWithIgnoreCase(cur, entry.getKey())) {
          return entry;
        }
        cur = parentPath(cur);
      }
    }
    return null;
  }

  /**
   * Exact match only, unlike isCovered, which also accepts an entry on any ancestor.
   */
  public boolean containsPath(String path) {
    String slashed = withTrailingSlash(path);
    synchronized (lock) {
      return entries.containsKey(slashed);
    }
  }

  public boolean isCovered(String path) {
    return findEntry(path) != null;
  }

  public String findCoveringPath(String path) {
    var entry = findEntry(path);
    return entry != null ? entry.getKey() : null;
  }

  public ImmutabilityProperties getEntry(String path) throws MetadataNotFoundException {
    var entry = findEntry(path);
    if (entry != null) {
      return entry.getValue();
    }
    throw new MetadataNotFoundException();
  }

  /**
   * An existing entry keeps its properties: the call then does nothing and logs nothing.
   */
  public void putEntry(String path, ImmutabilityProperties props) {
    String slashed = withTrailingSlash(path);
    synchronized (lock) {
      if (!entries.containsKey(slashed)) {
        backend.addOperation(rootPath, slashed, new ImmutablePathCreate(props));
        entries.put(slashed, props);
      }
    }
  }

  /**
   * With trackChange false, the entry is dropped locally only, so no delete is replayed after a
   * remote snapshot.
   */
  public void removeEntry(String path, boolean trackChange) {
    String slashed = withTrailingSlash(path);
    synchronized (lock) {
      if (entries.containsKey(slashed)) {
        if (trackChange) {
          backend.addOperation(rootPath, slashed, new ImmutablePathDelete());
        }
        entries.remove(slashed);
      }
    }
  }

  /**
   * One rename is logged for the whole prefix, and every entry at or below the old path moves; an
   * ancestor entry that merely covers the old path stays where it is.
   */
  public void moveEntry(String oldPath, String newPath, boolean trackChange) {
    String oldSlashed = withTrailingSlash(oldPath);
    String newSlashed = withTrailingSlash(newPath);
    synchronized (lock) {
      // only act if entries exist under the old path
      if (hasEntryUnder(oldSlashed)) {
        if (trackChange) {
          backend.addOperation(rootPath, oldSlashed, new ImmutablePathRename(newSlashed));
        }
        renamePrefix(oldSlashed, newSlashed);
      }
    }
  }

  /**
   * Keys sharing a prefix sort next to each other, so the smallest key not below the path is
   * enough to tell whether any key exists under it.
   */
  private boolean hasEntryUnder(String path) {
    var ceiling = entries.ceilingKey(path);
    return ceiling != null && CommonUtils.startsWithIgnoreCase(ceiling, path);
  }

  public boolean existsRemotely() {
    return backend.isImmutable(rootPath);
  }

  public byte[] serialize() {
    synchronized (lock) {
      final long nextVersion;
      {
        var nextVersionAux = committedVersion;
        // incrementExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
        nextVersion = Math.incrementExact(nextVersionAux);
      }
      this.snapshotVersion = nextVersion;
      // Captured together with the snapshot, so commit trims the log only as far as this point.
      this.remoteVersion = backend.getLatestOrder(rootPath);
      try {
        return objectMapper.writeValueAsBytes(new Snapshot(entries, nextVersion));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public void commit() {
    synchronized (lock) {
      this.committedVersion = snapshotVersion;
      // Expects a preceding serialize; without one, committedVersion takes whatever
      // snapshotVersion last held.
      backend.removeOperations(rootPath, remoteVersion);
    }
  }

  public void applyRemoteState(byte[] remoteState) throws IOException {
    var remoteSnapshot = objectMapper.readValue(remoteState, Snapshot.class);
    synchronized (lock) {
      // A remote version equal to or older than the committed one is ignored; the deserialization
      // above runs outside the lock.
      if (remoteSnapshot.getVersion() > committedVersion) {
        this.entries = remoteSnapshot.getEntries();
        this.committedVersion = remoteSnapshot.getVersion();

        // Replay locally pending operations on top of the remote state
        var changedEntries = backend.getImmutablePaths(rootPath).getEntries();
        for (ImmutablePathLog.Entry changedEntry : changedEntries) {
          String changedPath = changedEntry.getPath();
          switch (changedEntry.getOperation()) {
            case ImmutablePathCreate op -> entries.put(changedPath, op.getProperties());
            case ImmutablePathDelete ignored -> entries.remove(changedPath);
            case ImmutablePathRename op -> renamePrefix(changedPath, op.getDestinationPath());
          }
        }
      }
    }
  }

  public void clearRemote() {
    // Clears only the backend's record for this root; the local entries are kept.
    backend.removePath(rootPath);
  }

  /**
   * Renamed keys are collected in a separate map and inserted after the scan, since adding keys
   * while iterating the tail view would break the iterator. Quoting makes the characters in paths
   * match literally: /A/x/ under prefix /a/ renamed to /b/ becomes /b/x/.
   */
  private void renamePrefix(String oldPrefix, String newPrefix) {
    SequencedMap<String, ImmutabilityProperties> affectedEntries = new LinkedHashMap<>();
    Iterator<Map.Entry<String, ImmutabilityProperties>> iterator =
        entries.tailMap(oldPrefix, true).entrySet().iterator();
    while (iterator.hasNext()) {
      var entry = iterator.next();
      var key = entry.getKey();
      if (!CommonUtils.startsWithIgnoreCase(key, oldPrefix)) {
        break;
      }
      var updatedKey =
          Pattern.compile(Pattern.quote(oldPrefix), Pattern.CASE_INSENSITIVE)
              .matcher(key)
              .replaceFirst(Matcher.quoteReplacement(newPrefix));
      affectedEntries.put(updatedKey, entry.getValue());
      iterator.remove();
    }
    // A renamed key equal to an existing one overwrites that entry.
    entries.putAll(affectedEntries);
  }
}
