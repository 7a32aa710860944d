/*
 * Describes one stored version of a data object: its block hashes, whole-data hash, erasure coding
 * parameters, version number and writer index, plus a cloud flag. build reads a record from a
 * positional JSON array. serializeToDB writes the same order back and appends the cloud flag,
 * while serializeToClouds leaves the flag out, and build's isFullVersion argument picks which of
 * these two layouts it expects. An instance can also be filled from a BlockMetadata or from a bare
 * version and writer index. Equality and hashing look only at the version and the writer index.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.objectStorage.ec.old.OldReedSolInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Metadata of a data object version: block hashes, whole data hash, erasure coding info, version and
 * writer index, plus whether the data is in the cloud.
 */
public class OldDataObjectMetadata {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.DataObjectMetadata";
    public static final int SERIALIZATION_VERSION = 0;

    private OldPositiveEfficientNumber version;
    private short writerIndexOnNamespace;
    private boolean isInCloud;
    private String wholeDataHash;
    private OldReedSolInfo ecInfo;
    private List<String> blockHashes;

    public static String[] getFields() {
        // build uses only the length of this array, five, as the minimum number of elements in an
        // input record.
        return new String[] { "blockHashes", "wholeDataHash", "ecInfo", "version", "isFullVersion" };
    }

    public OldDataObjectMetadata() {}

    /**
     * Hashes and erasure coding info stay null and the flag false, so isInCloud() returns false
     * until setIsInCloud is called.
     */
    public OldDataObjectMetadata(long version, short writerIndexOnNamespace) {
        this.version = new OldPositiveEfficientNumber(version);
        this.writerIndexOnNamespace = writerIndexOnNamespace;
    }

    public OldDataObjectMetadata(ArrayNode json, boolean isFullVersion) throws ReasonFailureException, ReasonException {
        this.build(json, isFullVersion);
    }

    public OldDataObjectMetadata(BlockMetadata metadata) {
        this.version = new OldPositiveEfficientNumber(metadata.getVersion());
        // The block's flags hold what the old record called the writer index (see BlockMetadata(long, short)).
        this.writerIndexOnNamespace = metadata.getFlags();
        this.isInCloud = metadata.isInCloud();
        this.wholeDataHash = metadata.getWholeDataHash();
        // Current block metadata carries no erasure-coding parameters: ecInfo stays unset, and
        // isInCloud() reads the copied flag.
        // The hash list is copied so later changes to the source list do not show up here.
        this.blockHashes = metadata.getBlockHashes() == null ? null : new ArrayList<>(metadata.getBlockHashes());
    }

    public List<String> getBlockHashes() {
        return blockHashes;
    }

    public OldReedSolInfo getEcInfo() {
        return ecInfo;
    }

    public OldPositiveEfficientNumber getVersionObject() {
        return this.version;
    }

    public long getVersion() {
        // Throws NullPointerException when no version was set, as after the no-argument
        // constructor.
        return version.get();
    }

    public short getWriterIndexOnNamespace() {
        return this.writerIndexOnNamespace;
    }

    public String getWholeDataHash() {
        return wholeDataHash;
    }

    public void setIsInCloud(boolean bool) {
        this.isInCloud = bool;
    }

    /**
     * If the hash of the full data, EC information, and block hashes are all present, the stored isInCloud flag
     * is not consulted.
     *
     * @return true if all of them are present, otherwise the stored isInCloud flag
     */
    public boolean isInCloud() {
        if (this.ecInfo == null || this.wholeDataHash == null || this.blockHashes == null) {
            return this.isInCloud;
        }
        return true;
    }

    public void serializeToDB(JsonGenerator generator) throws IOException {
        // Output layout: [block hashes or null, whole hash, {k, m, w, size} or null, version,
        // writer index, cloud flag]; build with isFullVersion true reads exactly this.
        if (this.blockHashes != null) {
            generator.writeStartArray();
            for (final String blockHash : this.blockHashes) {
                generator.writeString(blockHash);
            }
            generator.writeEndArray();
        } else {
            generator.writeNull();
        }
        // Jackson writes a null string as JSON null, which build accepts and leaves as null.
        generator.writeString(this.wholeDataHash);
        if (ecInfo == null) {
            generator.writeNull();
        } else {
            generator.writeStartObject();
            generator.writeNumberField("k", this.ecInfo.getK());
            generator.writeNumberField("m", this.ecInfo.getM());
            generator.writeNumberField("w", this.ecInfo.getW());
            generator.writeNumberField("size", this.ecInfo.getSize());
            generator.writeEndObject();
        }
        generator.writeNumber(this.version.get());
        generator.writeNumber(this.writerIndexOnNamespace);
        // The stored flag is written, not the derived isInCloud() result.
        generator.writeBoolean(this.isInCloud);
    }

    /**
     * Same layout as serializeToDB without the trailing cloud flag; build with isFullVersion false
     * reads it and sets the flag to true.
     */
    public void serializeToClouds(JsonGenerator generator) throws IOException {
        if (this.blockHashes != null) {
            generator.writeStartArray();
            for (final String blockHash : this.blockHashes) {
                generator.writeString(blockHash);
            }
            generator.writeEndArray();
        } else {
            generator.writeNull();
        }
        generator.writeString(this.wholeDataHash);
        if (ecInfo == null) {
            generator.writeNull();
        } else {
            generator.writeStartObject();
            generator.writeNumberField("k", this.ecInfo.getK());
            generator.writeNumberField("m", this.ecInfo.getM());
            generator.writeNumberField("w", this.ecInfo.getW());
            generator.writeNumberField("size", this.ecInfo.getSize());
            generator.writeEndObject();
        }
        generator.writeNumber(this.version.get());
        generator.writeNumber(this.writerIndexOnNamespace);
    }

    private void build(ArrayNode json, boolean isFullVersion) throws ReasonFailureException, ReasonException {
        // Example: a four-element array fails here, a five-element one passes, and full versions
        // need a sixth element.
        if (json.size() < OldDataObjectMetadata.getFields().length) {
            throw new ReasonFailureException();
        }

        // block hashes
        JsonNode node = json.get(0);
        if (!node.isNull()) {
            if (!node.isArray()) {
                throw new ReasonFailureException();
            }
            this.blockHashes = new ArrayList<>();
            final ArrayNode hashes = (ArrayNode) node;
            for (int i = 0; i < hashes.size(); i++) {
                // Any element that is not text, JSON null included, fails the whole record.
                final String hash = hashes.get(i).textValue();
                if (hash == null) {
                    throw new ReasonFailureException();
                }
                this.blockHashes.add(hash);
            }
        }

        // whole data hash
        node = json.get(1);
        if (!node.isNull()) {
            // textValue() is null for nodes that are not text, so a number here is rejected.
            this.wholeDataHash = node.textValue();
            if (this.wholeDataHash == null) {
                throw new ReasonFailureException();
            }
        }

        // erasure coding info
        node = json.get(2);
        if (!node.isNull()) {
            if (!node.isObject()) {
                throw new ReasonFailureException();
            }

            final ObjectNode ecRSJson = (ObjectNode) node;
            // asInt(-1) turns values that cannot be read as an int into -1, so such values and a
            // literal -1 are both rejected below.
            final int k = ecRSJson.get("k").asInt(-1);
            final int m = ecRSJson.get("m").asInt(-1);
            final int w = ecRSJson.get("w").asInt(-1);
            if (ecRSJson.get("size") == null) throw new ReasonException();
            final int size = ecRSJson.get("size").asInt(-1);
            if (k == -1 || m == -1 || w == -1 || size == -1) {
                throw new ReasonFailureException();
            }

            // Example: {k: 4, m: 2, w: 8, size: 1024} gives OldReedSolInfo(1024, 4, 2, 8), with
            // size passed first.
            this.ecInfo = new OldReedSolInfo(size, k, m, w);
        }

        // A value that cannot be read as a long becomes -1 and is still passed on.
        final long version = json.get(3).asLong(-1);
        this.version = new OldPositiveEfficientNumber(version);
        // The cast to short keeps the low 16 bits, so 70000 becomes 4464; a value that cannot be
        // read as an int gives 0.
        this.writerIndexOnNamespace = (short) json.get(4).asInt(0);

        if (isFullVersion) {
            node = json.get(5);
            // json.get(5) is null when the array has only five elements, and that also fails here.
            if (node == null || !node.isBoolean()) {
                throw new ReasonFailureException();
            }

            this.isInCloud = node.asBoolean(false);
        } else {
            // Records without the flag, such as those written by serializeToClouds, count as being
            // in the cloud.
            this.isInCloud = true;
        }
    }

    @Override
    public int hashCode() {
        // Only the version and the writer index take part, matching equals; hashes, erasure coding
        // info and the cloud flag are ignored.
        return Objects.hash(this.version, this.writerIndexOnNamespace);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OldDataObjectMetadata t) {
            return (Objects.equals(this.version, t.version)
                    && this.writerIndexOnNamespace == t.writerIndexOnNamespace
            );
        }
        return false;
    }

    @Override
    public String toString() {
        final StringJoiner joiner = new StringJoiner(", ", "{", "}");
        joiner.add("version=" + version).add("writerIndexOnNamespace=" + writerIndexOnNamespace)
                .add("isInCloud=" + isInCloud);
        // Optional fields appear only when they are set.
        if (this.wholeDataHash != null) joiner.add("wholeDataHash=" + this.wholeDataHash);
        if (this.ecInfo != null) joiner.add("ecInfo=" + this.ecInfo);
        if (this.blockHashes != null) joiner.add("blockHashes=" + this.blockHashes);
        return joiner.toString();
    }
}
