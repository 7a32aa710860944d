/*
 * Holds one node of a chain of children super blocks, made of its own id, the id of the next node,
 * a list of children block entries and a map from fragment index to range strings. DOC_CONVERTER
 * turns a node into a NitriteDocument and back. A node built with the no-argument constructor gets
 * a fresh id, an empty mutable entry list, and no next id or ranges. The converter nests the entry
 * list and the range map inside one-field sub-documents.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A children super block: its block entries, the id of the next super block and its fragment ranges,
 * together with its conversion to and from a Nitrite document.
 */
public final class OldChildrenSuperBlock {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.ChildrenSuperBlock";
    /**
     * One shared converter instance; the converter holds no state.
     */
    public static final NitriteDocumentConverter<OldChildrenSuperBlock> DOC_CONVERTER = new DocConverter();

    private final NitriteId idField;
    /**
     * Null when unset, as after the no-argument constructor; toString prints it as null.
     */
    private NitriteId nextSuperBlockId;
    private final List<OldChildrenBlockEntry> entriesList;
    /**
     * Maps a fragment index to its list of range strings; null until set, including after the
     * no-argument constructor.
     */
    private Map<Integer, List<String>> fragmentRanges;

    public OldChildrenSuperBlock() {
        // Each new super block receives a freshly created id.
        this.idField = NitriteId.createNewId();
        this.nextSuperBlockId = null;
        this.entriesList = newEntriesList();
        this.fragmentRanges = null;
    }

    private OldChildrenSuperBlock(
            final NitriteId nitriteId,
            final NitriteId nextSuperBlockId,
            final List<OldChildrenBlockEntry> entriesList,
            final Map<Integer, List<String>> fragmentRanges
    ) {
        this.idField = Objects.requireNonNull(nitriteId);
        this.nextSuperBlockId = nextSuperBlockId;
        this.entriesList = Objects.requireNonNull(entriesList);
        this.fragmentRanges = fragmentRanges;
    }

    public NitriteId getNitriteId() {
        return this.idField;
    }

    public NitriteId getNextId() {
        return this.nextSuperBlockId;
    }

    public List<OldChildrenBlockEntry> getEntries() {
        return this.entriesList;
    }

    public Map<Integer, List<String>> getFragmentRanges() {
        return this.fragmentRanges;
    }

    public void setNextId(NitriteId nextId) {
        this.nextSuperBlockId = nextId;
    }

    public void setFragmentRanges(Map<Integer, List<String>> fragmentRanges) {
        this.fragmentRanges = fragmentRanges;
    }

    @Override
    public String toString() {
        return "OldChildrenSuperBlock{id=" + this.idField.asString()
                + ", next=" + (this.nextSuperBlockId == null ? null : this.nextSuperBlockId.asString())
                + ", list=" + this.entriesList
                + ", ranges=" + this.fragmentRanges
                + "}";
    }

    private static List<OldChildrenBlockEntry> newEntriesList() {
        return new ArrayList<>();
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldChildrenSuperBlock> {
        @Override
        public OldChildrenSuperBlock fromDocument(NitriteDocument doc) {
            // The entries and the fragment ranges each sit inside a sub-document under that
            // field's sub-field, and the unchecked casts assume the stored types.
            final NitriteDocument entries = (NitriteDocument) doc.get(OldChildrenSuperBlock.DocConverter.DBField.ENTRIES.asString());
            final NitriteDocument fragmentRanges = (NitriteDocument) doc.get(DBField.FRAGMENT_RANGES.asString());
            return new OldChildrenSuperBlock(
                    (NitriteId) doc.get(DBField.NITRITE_ID.asString()),
                    (NitriteId) doc.get(DBField.NEXT_SUPER_BLOCK_ID.asString()),
                    (List<OldChildrenBlockEntry>) entries.get(DBField.ENTRIES.getSubField()),
                    (Map<Integer, List<String>>) fragmentRanges.get(DBField.FRAGMENT_RANGES.getSubField())
            );
        }

        @Override
        public NitriteDocument toDocument(OldChildrenSuperBlock object) {
            // Example layout: {idField: id, 1: next id, 2: {2a: entries}, 3: {3a: ranges}};
            // fromDocument reads the same keys.
            final NitriteDocument entries = NitriteDocument.newNitriteDocument(1);
            entries.put(DBField.ENTRIES.getSubField(), object.entriesList);
            final NitriteDocument fragmentRanges = NitriteDocument.newNitriteDocument(1);
            fragmentRanges.put(DBField.FRAGMENT_RANGES.getSubField(), object.fragmentRanges);

            // NUM_FIELDS, four here, sizes the top-level document to one slot per field.
            final NitriteDocument doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.NITRITE_ID.asString(), object.idField);
            doc.put(DBField.NEXT_SUPER_BLOCK_ID.asString(), object.nextSuperBlockId);
            doc.put(DBField.ENTRIES.asString(), entries);
            doc.put(DBField.FRAGMENT_RANGES.asString(), fragmentRanges);
            return doc;
        }

        private enum DBField {
            NITRITE_ID("idField"),
            /**
             * These strings are the stored field names; changing one would leave documents already
             * written unreadable by fromDocument.
             */
            NEXT_SUPER_BLOCK_ID("1"),
            ENTRIES("2", "2a"),
            FRAGMENT_RANGES("3", "3a")
            ;

            /**
             * Taken from values(), so adding a constant also raises the document capacity.
             */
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

            public String getSubField() {
                // Fields without a sub-field, NITRITE_ID and NEXT_SUPER_BLOCK_ID, throw
                // NullPointerException here with a message that names the field.
                return Objects.requireNonNull(subField, this::getSubFieldErrorMessage);
            }

            private String getSubFieldErrorMessage() {
                return "nitrite DB field '%s' has no sub-field".formatted(this);
            }
        }
    }
}
