/*
 * Holds one immutable create, delete or rename event read from the old Nitrite store and turns it
 * into the new `NodeOperation` through `toNewOperation`. `DocConverter` maps each field to a short
 * string key given by `DBField`, and `ctime` doubles as the index key. Path history is written as
 * a nested document. On read, that document is used if present, else the single `"6"` path field,
 * else an empty list. The conflict flag and dtime may be absent on read and then default to false
 * and 0.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class OldNodeOperation {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.NodeOperation";
    public static final NitriteDocumentConverter<OldNodeOperation> DOC_CONVERTER = new DocConverter();
    /**
     * Matches the key of `DBField.CTIME`, so the index is built over the stored `ctime` value.
     */
    public static final String INDEX_KEY_FIELD_NAME = "ctime";
    public static final Class<Long> INDEX_KEY_TYPE = Long.class;

    private final long ctime;
    private final long inode;
    private final NitriteId dbPointer;
    private final OldNodeOperationType nodeType;
    private final long cloudVersion;
    private final long putTime;
    private final boolean isNew;
    private final boolean wasTrashed;
    private final boolean wasRestored;
    private final List<String> pathHistory;
    private final boolean isConflict;
    private final long dtime;

    /**
     * `fromString` returns null for an unrecognized type string, so such a document fails here on
     * `requireNonNull`. A null path history (neither stored form present) becomes an empty list.
     */
    private OldNodeOperation(long ctime, long inode, NitriteId dbPointer, OldNodeOperationType nodeType, long cloudVersion, long putTime,
                             boolean isNew, boolean wasTrashed, boolean wasRestored, List<String> pathHistory,
                             boolean isConflict, long dtime) {
        this.ctime = ctime;
        this.inode = inode;
        this.dbPointer = Objects.requireNonNull(dbPointer);
        this.nodeType = Objects.requireNonNull(nodeType);
        this.cloudVersion = cloudVersion;
        this.putTime = putTime;
        this.isNew = isNew;
        this.wasTrashed = wasTrashed;
        this.wasRestored = wasRestored;
        this.pathHistory = pathHistory != null ? pathHistory : new ArrayList<>();
        this.isConflict = isConflict;
        this.dtime = dtime;
    }

    /**
     * The path history is given a fresh `ArrayList`, so the new operation does not share this
     * object's list. The Nitrite pointer becomes a plain long. The parent's fragment type comes
     * from the caller because this record does not hold it.
     */
    public NodeOperation toNewOperation(FragmentType parentNodeType) {
        return new NodeOperation(
                ctime,
                inode,
                dbPointer.asLong(),
                nodeType.toNewOpType(),
                cloudVersion,
                putTime,
                isNew,
                wasTrashed,
                wasRestored,
                new ArrayList<>(pathHistory),
                isConflict,
                dtime,
                parentNodeType
        );
    }

    public long getCtime() {
        return ctime;
    }

    public long getInode() {
        return inode;
    }

    public NitriteId getDbPointer() {
        return dbPointer;
    }

    public OldNodeOperationType getNodeType() {
        return nodeType;
    }

    public long getCloudVersion() {
        return cloudVersion;
    }

    public long getPutTime() {
        return putTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean wasTrashed() {
        return wasTrashed;
    }

    public boolean wasRestored() {
        return wasRestored;
    }

    /**
     * Returns the list held by this object, the one passed in or the empty one made by the
     * constructor, so changes a caller makes are seen here.
     */
    public List<String> getPathHistory() {
        return pathHistory;
    }

    public boolean isConflict() {
        return isConflict;
    }


    public long getDtime() {
        return dtime;
    }

    @Override
    public String toString() {
        return "OldNodeOperation{" +
                "ctime=" + ctime +
                ", inode=" + inode +
                ", dbPointer=" + dbPointer.asString() +
                ", nodeType=" + nodeType.asString() +
                ", cloudVersion=" + cloudVersion +
                ", putTime=" + putTime +
                ", isNew=" + isNew +
                ", wasTrashed=" + wasTrashed +
                ", wasRestored=" + wasRestored +
                ", pathHistory=" + pathHistory +
                ", isConflict=" + isConflict +
                ", dtime=" + dtime +
                '}';
    }

    private enum DBField {
        CTIME("ctime"),
        INODE("0"),
        DB_POINTER("1"),
        NODE_TYPE("2"),
        CLOUD_VERSION("3"),
        PUT_TIME("4"),
        PATH("6"),
        IS_NEW("7"),
        WAS_TRASHED("8"),
        WAS_RESTORED("9"),
        PATH_HISTORY("10", "attrDoc"),
        IS_CONFLICT("11"),
        DTIME("12");

        static final int NUM_FIELDS = DBField.values().length;

        private final String key;
        private final String subField;

        DBField(String key) {
            this(key, null);
        }

        DBField(String key, String subField) {
            this.key = Objects.requireNonNull(key);
            this.subField = subField;
        }

        public String asString() {
            return this.key;
        }

        /**
         * Only `PATH_HISTORY` has a sub-field; any other constant throws a `NullPointerException`
         * whose message is built only on failure.
         */
        public String getSubField() {
            return Objects.requireNonNull(this.subField, this::getSubFieldErrorMessage);
        }

        private String getSubFieldErrorMessage() {
            // `this` prints the constant name, for example `"nitrite DB field 'INODE' has no
            // sub-field"`.
            return "nitrite DB field '%s' has no sub-field".formatted(this);
        }
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldNodeOperation> {
        // Reads the nested path history document, falling back to the single legacy path field
        private static List<String> readPathHistory(NitriteDocument doc) {
            // The nested document sits under key `"10"`, and the list inside it sits under
            // `"attrDoc"`.
            NitriteDocument list = (NitriteDocument) doc.getOrDefault(DBField.PATH_HISTORY.asString(), null);
            if (list != null) {
                return (List<String>) list.get(DBField.PATH_HISTORY.getSubField());
            } else {
                String path = (String) doc.getOrDefault(DBField.PATH.asString(), null);
                List<String> pathHistory = null;
                if (path != null) {
                    pathHistory = new ArrayList<>();
                    pathHistory.add(path);
                }
                return pathHistory;
            }
        }

        @Override
        public OldNodeOperation fromDocument(NitriteDocument doc) {
            // The casts need the stored values to have exactly these boxed types. Only the
            // conflict flag and dtime may be missing, defaulting to false and `0L`.
            return new OldNodeOperation(
                    (long) doc.get(DBField.CTIME.asString()),
                    (long) doc.get(DBField.INODE.asString()),
                    (NitriteId) doc.get(DBField.DB_POINTER.asString()),
                    (OldNodeOperationType.fromString((String) doc.get(DBField.NODE_TYPE.asString()))),
                    (long) doc.get(DBField.CLOUD_VERSION.asString()),
                    (long) doc.get(DBField.PUT_TIME.asString()),
                    (boolean) doc.get(DBField.IS_NEW.asString()),
                    (boolean) doc.get(DBField.WAS_TRASHED.asString()),
                    (boolean) doc.get(DBField.WAS_RESTORED.asString()),
                    readPathHistory(doc),
                    (boolean) doc.getOrDefault(DBField.IS_CONFLICT.asString(), false),
                    (long) doc.getOrDefault(DBField.DTIME.asString(), 0L)
            );
        }

        @Override
        public NitriteDocument toDocument(OldNodeOperation object) {
            // path history is stored as a nested document under the "attrDoc" sub-field
            NitriteDocument pathHistoryNitriteDoc = NitriteDocument.newNitriteDocument(1);
            pathHistoryNitriteDoc.put(DBField.PATH_HISTORY.getSubField(), new ArrayList<>(object.pathHistory));

            NitriteDocument doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.CTIME.asString(), object.ctime);
            doc.put(DBField.INODE.asString(), object.inode);
            doc.put(DBField.DB_POINTER.asString(), object.dbPointer);
            // The type is stored as its lowercase string, and `fromString` reads it back
            // case-insensitively.
            doc.put(DBField.NODE_TYPE.asString(), object.nodeType.asString());
            doc.put(DBField.CLOUD_VERSION.asString(), object.cloudVersion);
            doc.put(DBField.PUT_TIME.asString(), object.putTime);
            doc.put(DBField.IS_NEW.asString(), object.isNew);
            doc.put(DBField.WAS_TRASHED.asString(), object.wasTrashed);
            doc.put(DBField.WAS_RESTORED.asString(), object.wasRestored);
            doc.put(DBField.PATH_HISTORY.asString(), pathHistoryNitriteDoc);
            doc.put(DBField.IS_CONFLICT.asString(), object.isConflict);
            doc.put(DBField.DTIME.asString(), object.dtime);
            return doc;
        }
    }
}
