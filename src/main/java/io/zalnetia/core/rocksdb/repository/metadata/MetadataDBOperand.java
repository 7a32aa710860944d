/*
 * Records a partial node-metadata update as a map from Update keys to JSON-friendly values:
 * numbers, strings, Base64 text for byte arrays, and lists for pairs and block changes. The map
 * itself is the JSON form; the setters fill it, merge folds a later operand over an earlier one,
 * and applyTo replays the result onto a NodeMetadata. In merge the later operand wins per key,
 * except for the dirty-state keys, which combine, and the file-history block changes, which
 * accumulate. applyTo sets the plain fields first, then the dirty flags, then runs the block
 * changes through a FileNode.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.zalnetia.core.directoryService.DirectoryNamespace;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class MetadataDBOperand {
  /**
   * Each constant is written under its numeric-string name, so renumbering one changes keys that
   * are already stored.
   */
  public enum Update {
    @JsonProperty("1")
    INODE,
    @JsonProperty("2")
    NAME,
    @JsonProperty("3")
    NODE_TYPE,
    @JsonProperty("4")
    MODE,
    @JsonProperty("5")
    XTTR,
    @JsonProperty("6")
    CTIME,
    @JsonProperty("7")
    ATIME,
    @JsonProperty("8")
    MTIME,
    @JsonProperty("9")
    DTIME,
    @JsonProperty("10")
    SIZE,
    @JsonProperty("11")
    PARENT,
    @JsonProperty("12")
    FILE_HISTORY,
    @JsonProperty("13")
    CLOUD_VERSION,
    @JsonProperty("14")
    OLD_DIRTY,
    @JsonProperty("15")
    OLD_DIRTY_WHILE_BEING_UPLOADED,
    @JsonProperty("17")
    FILE_HISTORY_BLOCK_STATE,
    @JsonProperty("18")
    DIRTY_VALUES,
  }

  /**
   * Serialized as the bare map; after a round trip, numbers may come back as Integer or Long, so
   * applyTo reads them through Number.
   */
  @JsonValue
  private final Map<Update, Object> values;

  public MetadataDBOperand() {
    this.values = new HashMap<>();
  }

  @JsonCreator
  public MetadataDBOperand(Map<Update, Object> values) {
    this.values = Objects.requireNonNull(values);
  }

  @JsonIgnore
  public void setInode(long value) {
    values.put(Update.INODE, value);
  }

  @JsonIgnore
  public void setName(String value) {
    values.put(Update.NAME, Objects.requireNonNull(value));
  }

  @JsonIgnore
  public void setNodeType(NodeType value) {
    // Stores the constant's name; applyTo turns it back with valueOf, so the name must match
    // exactly.
    values.put(Update.NODE_TYPE, value.name());
  }

  @JsonIgnore
  public void setMode(long value) {
    values.put(Update.MODE, value);
  }

  @JsonIgnore
  public void setXattrs(Map<String, byte[]> value) {
    // Each byte array becomes a Base64 string and null stays null; collecting into a HashMap keeps
    // null values, which Collectors.toMap would reject.
    values.put(
        Update.XTTR,
        value.entrySet().stream()
            .collect(
                HashMap::new,
                (m, e) -> m.put(e.getKey(), encodeBase64(e.getValue())),
                HashMap::putAll));
  }

  @JsonIgnore
  public void setCtime(long value) {
    values.put(Update.CTIME, value);
  }

  @JsonIgnore
  public void setAtime(long value) {
    values.put(Update.ATIME, value);
  }

  @JsonIgnore
  public void setMtime(long value) {
    values.put(Update.MTIME, value);
  }

  @JsonIgnore
  public void setDtime(long value) {
    values.put(Update.DTIME, value);
  }

  @JsonIgnore
  public void setSize(long value) {
    values.put(Update.SIZE, value);
  }

  @JsonIgnore
  public void setParent(CacheValue parent) {
    // Stores the pair as a two-element list; a null parent is kept as an explicit null entry,
    // which applyTo passes on as a null location.
    values.put(
        Update.PARENT,
        parent == null ? null : List.of(parent.getFirst(), parent.getSecond()));
  }

  @JsonIgnore
  public void setFileHistory(byte[] value) {
    values.put(Update.FILE_HISTORY, encodeBase64(value));
  }

  /**
   * Appends one serialized block change to a list that is created on first use, so several changes
   * in one operand are replayed in call order.
   */
  @JsonIgnore
  @SuppressWarnings("unchecked")
  void addFileHistoryBlockState(DbOperation value) {
    ((List<Object>) values
        .computeIfAbsent(Update.FILE_HISTORY_BLOCK_STATE, x -> new ArrayList<>()))
        .add(value.serialize());
  }

  @JsonIgnore
  public void setCloudVersion(long value) {
    values.put(Update.CLOUD_VERSION, value);
  }

  @JsonIgnore
  public void setDirtyValues(boolean dirty, boolean dirtyRestore) {
    // Stored as [dirty, dirtyRestore]; applyTo reads the pair as the dirty and
    // dirty-while-uploaded flags.
    values.put(Update.DIRTY_VALUES, List.of(dirty, dirtyRestore));
  }

  @JsonIgnore
  public void applyTo(NodeMetadata nodeMetadata, DirectoryNamespace directoryNamespace) {
    values.forEach(
        (key, value) -> {
          // Keys come in HashMap order, so each case here sets one independent field; the dirty
          // and block-state keys are skipped and handled after the loop in a fixed order.
          switch (key) {
            case INODE -> nodeMetadata.setInode(((Number) value).longValue());
            case NAME -> nodeMetadata.setName((String) value);
            case NODE_TYPE -> nodeMetadata.setType(NodeType.valueOf((String) value));
            case MODE -> nodeMetadata.setMode(((Number) value).longValue());
            case XTTR ->
                nodeMetadata.setXattrs(
                    ((Map<String, String>) value)
                        .entrySet().stream()
                            .collect(
                                HashMap::new,
                                (m, e) -> m.put(e.getKey(), decodeBase64(e.getValue())),
                                HashMap::putAll));
            case CTIME -> nodeMetadata.setCtime(((Number) value).longValue());
            case ATIME -> nodeMetadata.setAtime(((Number) value).longValue());
            case MTIME -> nodeMetadata.setMtime(((Number) value).longValue());
            case DTIME -> nodeMetadata.setDtime(((Number) value).longValue());
            case SIZE -> nodeMetadata.setSize(((Number) value).longValue());
            case PARENT -> {
              @SuppressWarnings("unchecked")
              List<Number> list = (List<Number>) value;
              nodeMetadata.setLocation(
                  list == null
                      ? null
                      : new CacheValue(list.get(0).longValue(), list.get(1).longValue()));
            }
            case FILE_HISTORY -> nodeMetadata.setFileHistory(decodeBase64((String) value));
            case CLOUD_VERSION -> nodeMetadata.setVersion(((Number) value).longValue());
            case OLD_DIRTY,
                OLD_DIRTY_WHILE_BEING_UPLOADED,
                FILE_HISTORY_BLOCK_STATE,
                DIRTY_VALUES -> {}
            default -> throw new AssertionError(String.format("unexpected enum value '%s'", value));
          }
        });

    // Legacy dirty values are applied first, and a DIRTY_VALUES entry in the same operand is
    // applied on top of them. When OLD_DIRTY_WHILE_BEING_UPLOADED is absent, the node's current
    // restored flag is used in its place.
    List<?> dirtyValues =
        toDirtyList(
            values.get(Update.OLD_DIRTY),
            values.get(Update.OLD_DIRTY_WHILE_BEING_UPLOADED),
            nodeMetadata.isRestored());
    if (dirtyValues != null) {
      applyDirtyList(dirtyValues, nodeMetadata);
    }
    if (values.get(Update.DIRTY_VALUES) instanceof List<?> dirtyValuesList) {
      applyDirtyList(dirtyValuesList, nodeMetadata);
    }

    @SuppressWarnings("unchecked")
    List<List<Object>> fileHistoryChanges =
        (List<List<Object>>) values.get(Update.FILE_HISTORY_BLOCK_STATE);
    if (fileHistoryChanges != null) {
      // A single FileNode over this metadata receives every block change; flush runs once at the
      // end, and only if some applyBlock call returned true.
      FileNode file = new FileNode(nodeMetadata, directoryNamespace, null);
      boolean flush = false;
      for (List<Object> changes : fileHistoryChanges) {
        DbOperation dbOperation = DbOperation.fromList(changes);
        // A change with a block id applies that id; a change without one applies the block's first
        // and last index instead.
        if (dbOperation.getBlock().getBlockId() != null) {
          flush |=
              file.applyBlock(
                  dbOperation.getStart(),
                  dbOperation.getEnd(),
                  dbOperation.getIndex(),
                  false,
                  dbOperation.getBlock().getBlockId());
        } else {
          flush |=
              file.applyBlock(
                  dbOperation.getStart(),
                  dbOperation.getEnd(),
                  dbOperation.getIndex(),
                  false,
                  dbOperation.getBlock().getFirstIndex(),
                  dbOperation.getBlock().getLastIndex());
        }
      }
      if (flush) {
        file.flush();
      }
    }
  }

  // Converts the legacy OLD_DIRTY / OLD_DIRTY_WHILE_BEING_UPLOADED values into dirty pairs.
  private static List<?> toDirtyList(Object oldDirty, Object oldDirtyWhileUploaded, boolean both) {
    // Example: OLD_DIRTY true with no uploaded flag on a node that is not restored gives [true,
    // false]; OLD_DIRTY [false, true] with uploaded true gives [[false, true], [true, true]]. A
    // value that is neither a Boolean nor a list gives null, so nothing is applied.
    var dirtyWhileUploaded = oldDirtyWhileUploaded != null ? (boolean) oldDirtyWhileUploaded : both;
    if (oldDirty instanceof Boolean dirty) {
      return List.of(dirty, dirtyWhileUploaded);
    }
    if (oldDirty instanceof List<?> list) {
      return list.stream().map(dirty -> List.of(dirty, dirtyWhileUploaded)).toList();
    }
    return null;
  }

  private static void applyDirtyList(List<?> dirtyValues, NodeMetadata nodeMetadata) {
    // A flat pair of two Booleans is one update; otherwise the list is read as pairs, each applied
    // in order on top of the previous one.
    if (dirtyValues.size() == 2
        && dirtyValues.get(0) instanceof Boolean dirty
        && dirtyValues.get(1) instanceof Boolean dirtyWhileUploaded) {
      applyDirtyFlags(dirty, dirtyWhileUploaded, nodeMetadata);
    } else {
      for (List<Object> dirtyList : (List<List<Object>>) dirtyValues) {
        applyDirtyFlags(
            (Boolean) dirtyList.get(0), (Boolean) dirtyList.get(1), nodeMetadata);
      }
    }
  }

  private static void applyDirtyFlags(
      boolean dirty, boolean dirtyWhileUploaded, NodeMetadata nodeMetadata) {
    if (!nodeMetadata.isTrashed() && nodeMetadata.isRestored()) {
      nodeMetadata.setTrashed(true);
    }
    // Dirty-while-uploaded implies dirty, so (false, true) is handled as (true, true), which sets
    // both trashed and restored. (true, false) sets trashed and leaves restored as it is; (false,
    // false) on a restored node sets trashed and clears restored, and on any other node clears
    // both.
    if (!dirty && dirtyWhileUploaded) {
      dirty = true;
    }
    if (dirty && dirtyWhileUploaded) {
      nodeMetadata.setTrashed(true);
      nodeMetadata.setRestored(true);
    } else if (dirty) {
      nodeMetadata.setTrashed(true);
    } else if (nodeMetadata.isRestored()) {
      nodeMetadata.setTrashed(true);
      nodeMetadata.setRestored(false);
    } else {
      nodeMetadata.setTrashed(false);
      nodeMetadata.setRestored(false);
    }
  }

  public static MetadataDBOperand merge(MetadataDBOperand a, MetadataDBOperand b) {
    var args = new MetadataDBOperand();
    // Copies a's map, then applies b key by key; for ordinary keys b's value replaces a's.
    args.values.putAll(a.values);
    b.values.forEach(
        (key, value) -> {
          switch (key) {
            case OLD_DIRTY -> {
              // Runs only when b holds OLD_DIRTY; if only a has it, the copied value stays.
              // Example: a true and b [true, false] concatenate to [true, true, false], lose the
              // leading trues to give [false], and are stored as the single value false.
              var dirty =
                  mergeBooleanLists(toBooleanList(a.values.get(key)), toBooleanList(value));
              if (dirty.isEmpty()) {
                args.values.remove(key);
              } else if (dirty.size() == 1) {
                args.values.put(key, dirty.getFirst());
              } else {
                args.values.put(key, dirty);
              }
            }
            case DIRTY_VALUES -> {
              // A lone pair is stored flat and several pairs as a list of pairs, the two shapes
              // that toDirtyPairs and applyDirtyList accept. Example: a [true, false] and b
              // [false, false] become [[true, false], [false, false]].
              var dirty =
                  concatDirtyPairs(toDirtyPairs(a.values.get(key)), toDirtyPairs(value));
              if (dirty.isEmpty()) {
                args.values.remove(key);
              } else if (dirty.size() == 1) {
                args.values.put(key, dirty.getFirst());
              } else {
                args.values.put(key, dirty);
              }
            }
            case FILE_HISTORY_BLOCK_STATE -> {
              // a's list is extended in place and then shared by the result, so a also holds b's
              // changes afterwards; when a has none, b's list object is shared as it is.
              var changes = (List<List<Object>>) a.values.get(key);
              if (changes == null) {
                args.values.put(key, value);
              } else {
                changes.addAll((List<List<Object>>) value);
                args.values.put(key, changes);
              }
            }
            default -> args.values.put(key, value);
          }
        });
    return args;
  }

  private static List<List<Boolean>> toDirtyPairs(Object value) {
    // A value that is neither a flat Boolean pair nor a list whose first item is a list yields no
    // pairs.
    if (!(value instanceof List<?> list)) {
      return List.of();
    }
    if (list.size() == 2
        && list.get(0) instanceof Boolean dirty
        && list.get(1) instanceof Boolean dirtyWhileUploaded) {
      return List.of(List.of(dirty, dirtyWhileUploaded));
    }
    if (list.isEmpty() || !(list.getFirst() instanceof List<?>)) {
      return List.of();
    }
    @SuppressWarnings("unchecked")
    List<List<Boolean>> typedList = (List<List<Boolean>>) list;
    return typedList;
  }

  private static List<List<Boolean>> concatDirtyPairs(
      List<List<Boolean>> first, List<List<Boolean>> second) {
    return Stream.concat(first.stream(), second.stream()).toList();
  }

  private static List<Boolean> toBooleanList(Object value) {
    if (value instanceof Boolean b) {
      return List.of(b);
    } else if (value instanceof List<?>) {
      @SuppressWarnings("unchecked")
      List<Boolean> newList = (List<Boolean>) value;
      return newList;
    } else {
      return List.of();
    }
  }

  // Leading true values are dropped; if nothing remains, a single true is kept.
  private static List<Boolean> mergeBooleanLists(List<Boolean> a, List<Boolean> b) {
    // Example: [true] and [true] concatenate to [true, true], drop to empty, and return [true];
    // [false] and [true] stay [false, true].
    if (a.isEmpty() && b.isEmpty()) {
      return List.of();
    }
    var list =
        Stream.concat(a.stream(), b.stream()).dropWhile(Predicate.isEqual(true)).toList();
    return list.isEmpty() ? List.of(true) : list;
  }

  @JsonIgnore
  public long getCloudVersion() {
    Object cloudVersion = values.get(Update.CLOUD_VERSION);
    if (cloudVersion == null) {
      // -1 means this operand recorded no cloud version.
      return -1;
    }
    return ((Number) cloudVersion).longValue();
  }

  private static String encodeBase64(byte[] value) {
    if (value == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(value);
  }

  private static byte[] decodeBase64(String value) {
    if (value == null) {
      return null;
    }
    return Base64.getDecoder().decode(value);
  }
}
