/*
 * Bundles an optional object-lock configuration, an optional versioning configuration and an
 * optional tag, and reads and writes them as one JSON array. When all three are absent, serialize
 * writes a bare null in place of the array. Otherwise it writes the lock array, empty when absent,
 * then the versioning number, 0 when absent, and then the tag only when one is present. parse
 * expects that layout and maps an empty lock array and the number 0 back to null.
 */
package io.zalnetia.core.rocksdb.repository.metadata.s3Configuration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;

import java.io.IOException;

public class S3Configuration {

    /**
     * Only two names are listed, though the array can hold a third element for the tag. The length
     * here is the smallest size parse accepts.
     */
    public static String[] propertyNames() {
        return new String[]{"s3VersionLockConfiguration", "s3VersioningInformation"};
    }

    private ObjectLockConfiguration objectLock;
    private VersioningConfiguration versioning;
    private String tag;

    public S3Configuration() {
        objectLock = null;
        versioning = null;
        tag = null;
    }

    public S3Configuration(ArrayNode json) throws ReasonException, ReasonFailureException {
        parse(json);
    }

    public ObjectLockConfiguration getObjectLock() {
        return objectLock;
    }

    public void setObjectLock(ObjectLockConfiguration objectLock) {
        this.objectLock = objectLock;
    }

    public VersioningConfiguration getVersioning() {
        return versioning;
    }

    public void setVersioning(VersioningConfiguration versioning) {
        // Versioning with both flags off is stored as null, which keeps isEmpty true and makes
        // serialize write 0, as for no versioning. A null argument throws NullPointerException.
        if (!versioning.isVersioned() && !versioning.isMfaDeleteEnabled()) {
            this.versioning = null;
        } else {
            this.versioning = versioning;
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * serialize relies on this to choose between writing null and writing an array.
     */
    public boolean isEmpty() {
        return objectLock == null && versioning == null && tag == null;
    }

    public void serialize(JsonGenerator gen) throws IOException {
        if (isEmpty()) {
            gen.writeNull();
            return;
        }
        gen.writeStartArray();

        // An empty array marks an absent lock, and parse reads it back as null.
        if (objectLock == null) {
            gen.writeStartArray();
            gen.writeEndArray();
        } else {
            objectLock.serialize(gen);
        }

        if (versioning == null) {
            gen.writeNumber(0);
        } else {
            versioning.serialize(gen);
        }

        // The tag is the only optional trailing element, so an array without a tag has two
        // elements.
        if (tag != null) {
            gen.writeString(tag);
        }
        gen.writeEndArray();
    }

    private void parse(ArrayNode json) throws ReasonException, ReasonFailureException {
        if (json.size() < S3Configuration.propertyNames().length) {
            throw new ReasonFailureException();
        }

        var objectLockNode = json.get(0);
        if (!objectLockNode.isArray()) {
            throw new ReasonFailureException();
        }
        var objectLockJson = (ArrayNode)objectLockNode;
        if (objectLockJson.isEmpty()) {
            objectLock = null;
        } else {
            objectLock = new ObjectLockConfiguration(objectLockJson);
        }

        // asInt(0) yields 0 for a node it can't convert, which reads as no versioning. The values
        // 1 to 3 decode to flags.
        var versioningNum = json.get(1).asInt(0);
        if (versioningNum == 0) {
            versioning = null;
        } else {
            versioning = new VersioningConfiguration(versioningNum);
        }

        // json.get returns null when index 2 is past the end, which is how a two-element array
        // means no tag. asText(null) also gives null for a JSON null there.
        var tagNode = json.get(2);
        if (tagNode == null) {
            tag = null;
        } else {
            tag = tagNode.asText(null);
        }
    }
}
