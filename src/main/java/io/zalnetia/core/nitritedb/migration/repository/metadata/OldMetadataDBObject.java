/*
 * Immutable snapshot of one node's metadata record, read from and written to a NitriteDocument by
 * the DocConverter held in DOC_CONVERTER. The converter stores each field under the short key
 * defined in DBField. Extended attributes and children are wrapped in nested documents under a
 * sub-field key, and the parent uses OldInodeNitriteIdPair's converter. Fields that may be absent
 * from a stored document fall back to defaults when read: dtime, file history, head super block id
 * and dirtyWhileBeingUploaded.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.Base64Codec;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/**
 * this class wraps a document object retrieved using objectRepository as a java object.
 */
public final class OldMetadataDBObject {
	public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.NodeMetadata";

	public static final NitriteDocumentConverter<OldMetadataDBObject> DOC_CONVERTER = new DocConverter();

	private final NitriteId idField;
	private final long inode;
	private final String name;
	private final OldNodeType nodeType;
	private final long size;
	private final long ctime;
	private final long atime;
	private final long mtime;
	private final long dtime;
	private final long mode;
	private final Map<String, byte[]> xttr;
	/**
	 * May be null, both when read from a document without that field and when written back.
	 */
	private final byte[] serializedFileHistory;
	private final OldInodeNitriteIdPair parent;
	/**
	 * When read through DocConverter this is a TreeMap ordered by OldChildrenBlock.COMPARATOR, or
	 * null when the document has no children sub-document.
	 */
	private final NavigableMap<String, OldInodeNitriteIdPair> oldChildren;
	private final NitriteId headSuperBlockId;
	private final long cloudVersion;
	private final boolean dirty;
	private final boolean dirtyWhileBeingUploaded;

	/**
	 * Only idField, name and nodeType are required and throw NullPointerException if null; every
	 * other reference field may be null except xttr, which is defaulted.
	 */
	private OldMetadataDBObject(NitriteId idField,
			long inode,
			String name,
			OldNodeType nodeType,
			long size,
			long ctime,
			long atime,
			long mtime,
			long dtime,
			long mode,
			Map<String, byte[]> xttr,
			byte[] serializedFileHistory,
			OldInodeNitriteIdPair parent,
			NavigableMap<String, OldInodeNitriteIdPair> oldChildren,
			NitriteId headSuperBlockId,
			long cloudVersion,
			boolean dirty,
			boolean dirtyWhileBeingUploaded) {

		this.idField = Objects.requireNonNull(idField);
		this.inode = inode;
		this.name = Objects.requireNonNull(name);
		this.nodeType = Objects.requireNonNull(nodeType);
		this.size = size;
		this.ctime = ctime;
		this.atime = atime;
		this.mtime = mtime;
		this.dtime = dtime;
		this.mode = mode;
		this.xttr = xttr != null ? xttr : new HashMap<>();
		this.serializedFileHistory = serializedFileHistory;
		this.parent = parent;
		this.oldChildren = oldChildren;
		this.headSuperBlockId = headSuperBlockId;
		this.cloudVersion = cloudVersion;
		this.dirty = dirty;
		this.dirtyWhileBeingUploaded = dirtyWhileBeingUploaded;
	}

	public NitriteId getIdField() {
		return idField;
	}

	public long getInode() {
		return inode;
	}

	public String getName() {
		return name;
	}

	public OldNodeType getNodeType() {
		return nodeType;
	}

	public long getSize() {
		return size;
	}

	public long getCtime() {
		return ctime;
	}

	public long getAtime() {
		return atime;
	}

	public long getMtime() {
		return mtime;
	}

	public long getDtime() {
		return dtime;
	}

	public long getMode() {
		return mode;
	}

	public Map<String, byte[]> getXttr() {
		return xttr;
	}

	public byte[] getSerializedFileHistory() {
		return serializedFileHistory;
	}

	public OldInodeNitriteIdPair getParent() {
		return parent;
	}

	public NavigableMap<String, OldInodeNitriteIdPair> getOldChildren() {
		return oldChildren;
	}

	public NitriteId getHeadSuperBlockId() {
		return headSuperBlockId;
	}

	public long getCloudVersion() {
		return cloudVersion;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isDirtyWhileBeingUploaded() {
		return dirtyWhileBeingUploaded;
	}

	@Override
	public String toString() {
		// Both idField and serializedFileHistory are converted for printing: the id via asString
		// and the history bytes via Base64.
		return "OldMetadataDBObject{" +
				"idField=" + idField.asString() +
				", inode=" + inode +
				", name='" + name + '\'' +
				", nodeType=" + nodeType +
				", size=" + size +
				", ctime=" + ctime +
				", atime=" + atime +
				", mtime=" + mtime +
				", dtime=" + dtime +
				", mode=" + mode +
				", xttr=" + xttr +
				", serializedFileHistory=" + Base64Codec.encodeBase64(serializedFileHistory) +
				", parent=" + parent +
				", oldChildren=" + oldChildren +
				", headSuperBlockId=" + (headSuperBlockId == null ? null : headSuperBlockId.asString()) +
				", cloudVersion=" + cloudVersion +
				", dirty=" + dirty +
				", dirtyWhileBeingUploaded=" + dirtyWhileBeingUploaded +
				'}';
	}

	private static final class DocConverter implements
			NitriteDocumentConverter<OldMetadataDBObject> {

		@Override
		public OldMetadataDBObject fromDocument(NitriteDocument document) {
			// The nested documents are looked up first because each may be absent, and an absent
			// one becomes null or an empty default below.
			final NitriteDocument xttrDoc = (NitriteDocument) document
					.get(DBField.XTTR.asString());
			final NitriteDocument parentDoc = (NitriteDocument) document
					.get(DBField.PARENT.asString());
			final NitriteDocument childrenDoc = (NitriteDocument) document
					.get(DBField.OLD_CHILDREN.asString());
			// Fields read with get are required. If one is missing, unboxing the null in a
			// primitive cast throws NullPointerException, and a value of another type throws
			// ClassCastException. Fields read with getOrDefault may be missing.
			return new OldMetadataDBObject(
					(NitriteId) document.get(DBField.NITRITE_ID.asString()),
					(long) document.get(DBField.INODE.asString()),
					(String) document.get(DBField.NAME.asString()),
					OldNodeType.getNodeType((String) document.get(DBField.NODE_TYPE.asString())),
					(long) document.get(DBField.SIZE.asString()),
					(long) document.get(DBField.CTIME.asString()),
					(long) document.get(DBField.ATIME.asString()),
					(long) document.get(DBField.MTIME.asString()),
					(long) document.getOrDefault(DBField.DTIME.asString(), 0l),
					(long) document.get(DBField.MODE.asString()),
					xttrDoc == null ? null : (Map<String, byte[]>) xttrDoc
							.get(DBField.XTTR.getSubField()),
					(byte[]) document.getOrDefault(DBField.FILE_HISTORY.asString(), null),
					parentDoc == null ? null : OldInodeNitriteIdPair.DOC_CONVERTER.fromDocument(parentDoc),
					childrenDoc == null ? null : readOldChildren((Map<String, OldInodeNitriteIdPair>) childrenDoc
							.get(DBField.OLD_CHILDREN.getSubField())),
					(NitriteId) document.getOrDefault(DBField.HEAD_SUPER_BLOCK_ID.asString(), null),
					(long) document.get(DBField.CLOUD_VERSION.asString()),
					(boolean) document.get(DBField.DIRTY.asString()),
					(boolean) document.getOrDefault(DBField.DIRTY_WHILE_BEING_UPLOADED.asString(), Boolean.FALSE));
		}

		/**
		 * Re-sorts the stored children with OldChildrenBlock.COMPARATOR. Keys that the comparator
		 * treats as equal collapse into one entry, keeping the last value put.
		 */
		private static NavigableMap<String, OldInodeNitriteIdPair> readOldChildren(
				Map<String, OldInodeNitriteIdPair> map) {
			final NavigableMap<String, OldInodeNitriteIdPair> oldChildren = new TreeMap<>(OldChildrenBlock.COMPARATOR);
			oldChildren.putAll(map);
			return oldChildren;
		}

		@Override
		public NitriteDocument toDocument(OldMetadataDBObject object) {
			NitriteDocument xttrDoc = null;
			// The attribute sub-document is written only when there are attributes; on read, a
			// missing one gives a null map, which the constructor turns back into an empty map.
			if(!object.xttr.isEmpty()) {
				xttrDoc = NitriteDocument.newNitriteDocument(1);
				xttrDoc.put(DBField.XTTR.getSubField(),
						object.xttr);
			}

			NitriteDocument parentDoc = null;
			if (object.parent != null) {
				parentDoc = OldInodeNitriteIdPair.DOC_CONVERTER.toDocument(object.parent);
			}

			NitriteDocument childrenDoc = null;
			if (object.oldChildren != null) {
				childrenDoc = NitriteDocument.newNitriteDocument(1);
				// Copying into a LinkedHashMap keeps the comparator order of the navigable map in
				// the stored document.
				childrenDoc.put(DBField.OLD_CHILDREN.getSubField(),
						new LinkedHashMap<>(object.oldChildren));
			}

			// NUM_FIELDS is the count of DBField constants (18), used as the initial capacity.
			final NitriteDocument fieldsDoc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
			fieldsDoc.put(DBField.NITRITE_ID.asString(), object.idField);
			fieldsDoc.put(DBField.INODE.asString(), object.inode);
			fieldsDoc.put(DBField.NAME.asString(), object.name);
			fieldsDoc.put(DBField.NODE_TYPE.asString(), object.nodeType.getAsString());
			fieldsDoc.put(DBField.SIZE.asString(), object.size);
			fieldsDoc.put(DBField.CTIME.asString(), object.ctime);
			fieldsDoc.put(DBField.ATIME.asString(), object.atime);
			fieldsDoc.put(DBField.MTIME.asString(), object.mtime);
			fieldsDoc.put(DBField.DTIME.asString(), object.dtime);
			fieldsDoc.put(DBField.MODE.asString(), object.mode);
			if (xttrDoc != null) {
				fieldsDoc.put(DBField.XTTR.asString(), xttrDoc);
			}
			// File history and head super block id are written even when null, and the reader's
			// getOrDefault accepts both a missing and a null value for them.
			fieldsDoc.put(DBField.FILE_HISTORY.asString(), object.serializedFileHistory);
			if (parentDoc != null) {
				fieldsDoc.put(DBField.PARENT.asString(), parentDoc);
			}
			if (childrenDoc != null) {
				fieldsDoc.put(DBField.OLD_CHILDREN.asString(), childrenDoc);
			}
			fieldsDoc.put(DBField.HEAD_SUPER_BLOCK_ID.asString(), object.headSuperBlockId);
			fieldsDoc.put(DBField.CLOUD_VERSION.asString(), object.cloudVersion);
			fieldsDoc.put(DBField.DIRTY.asString(), object.dirty);
			fieldsDoc.put(DBField.DIRTY_WHILE_BEING_UPLOADED.asString(), object.dirtyWhileBeingUploaded);

			return fieldsDoc;
		}

		/**
		 * Keys are the names actually stored in documents, so changing one stops existing
		 * documents from being read under that field.
		 */
		private enum DBField {
			NITRITE_ID("idField"),
			INODE("1"),
			NAME("2"),
			NODE_TYPE("3"),
			MODE("4"),
			XTTR("5", "attrDoc"),
			CTIME("6"),
			ATIME("7"),
			MTIME("8"),
			SIZE("9"),
			PARENT("10"),
			OLD_CHILDREN("11", "childDoc"),
			FILE_HISTORY("13"),
			CLOUD_VERSION("14"),
			DIRTY("15"),
			DIRTY_WHILE_BEING_UPLOADED("16"),
			DTIME("17"),
			HEAD_SUPER_BLOCK_ID("18");

			final static int NUM_FIELDS = DBField.values().length;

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

			public String getSubField() {
				// Only XTTR and OLD_CHILDREN define a sub-field; any other constant throws
				// NullPointerException with the message below.
				return Objects.requireNonNull(subField, this::getSubFieldErrorMessage);
			}

			private String getSubFieldErrorMessage() {
				// %s uses the constant's name, as given by the enum's toString.
				return "nitrite DB field '%s' has no sub-field".formatted(this);
			}
		}
	}
}
