/*
 * Holds one object's permission settings: its id, whether they recurse, an optional expiration,
 * whether defaults apply, and separate immutability settings for files and folders. Instances come
 * from the full constructor or from JSON through ObjectPermissionEntryConverter, and toJson goes
 * back through the same converter, which holds the JSON key names. describe renders the entry as a
 * two-column text table for a given object type.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.Objects;

@DataObject(generateConverter = true)
public class ObjectPermissionEntry {

    /**
     * objectId is the only argument checked for null; the expiration and both permission objects
     * may be null, and describe shows a null expiration as never.
     */
    public ObjectPermissionEntry(String objectId, boolean isRecursive, Instant expirationDate, boolean useDefaultPermissions, FeImmutability filePermissions, FeImmutability folderPermissions) {
        this.objectId = Objects.requireNonNull(objectId);
        this.recursive = isRecursive;
        this.expirationDate = expirationDate;
        this.useDefaultPermissions = useDefaultPermissions;
        this.filePermissions = filePermissions;
        this.folderPermissions = folderPermissions;
    }

    /**
     * Keys that are absent or carry the wrong JSON type leave their fields at Java defaults (null
     * or false); the recursive flag is read from the key isRecursive.
     */
    public ObjectPermissionEntry(JsonObject o) {
        ObjectPermissionEntryConverter.readEntries(o, this);
    }

    public JsonObject toJson() {
        JsonObject jo = new JsonObject();
        ObjectPermissionEntryConverter.writeToJson(this, jo);
        return jo;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * The converter calls this only with a String value, so JSON cannot set a null id, but a
     * missing objectId key leaves the field null.
     */
    public void setObjectId(String objectId) {
        this.objectId = Objects.requireNonNull(objectId);
    }

    public boolean getRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public Instant getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Instant expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean getUseDefaultPermissions() {
        return useDefaultPermissions;
    }

    public void setUseDefaultPermissions(boolean useDefaultPermissions) {
        this.useDefaultPermissions = useDefaultPermissions;
    }

    public FeImmutability getFilePermissions() {
        return filePermissions;
    }

    public void setFilePermissions(FeImmutability filePermissions) {
        this.filePermissions = filePermissions;
    }

    public FeImmutability getFolderPermissions() {
        return folderPermissions;
    }

    public void setFolderPermissions(FeImmutability folderPermissions) {
        this.folderPermissions = folderPermissions;
    }

    /**
     * A file shows only its file permissions; a folder shows its folder permissions and, when
     * recursive, a further block with the file permissions rendered as FILE. For example a
     * recursive folder yields the expiration and flags row, the folder block, then the file block.
     * The permissions used by the branch taken must be non-null, since describeTo is called on
     * them directly.
     */
    public String describe(FeObjectType type) {
        TextTable t = new TextTable(2);
        if (expirationDate == null) {
            t.addCell("Expiration").addCell("never");
        } else {
            long expiry = expirationDate.toEpochMilli();
            t.addCell("Expiration").addCell(LocalTimeUtil.formatDate(expiry));
        }
        t.addCell("Recursion").addBooleanCell(recursive);
        t.addCell("Using default permissions").addBooleanCell(useDefaultPermissions);
        t.endRow();
        if (type.isFile()) {
            filePermissions.describeTo(t, type);
        } else {
            folderPermissions.describeTo(t, type);
            if (recursive) {
                t.endRow();
                filePermissions.describeTo(t, FeObjectType.FILE);
            }
        }
        return t.toString();
    }

    private String objectId;
    private boolean recursive;
    private Instant expirationDate;
    private boolean useDefaultPermissions;
    private FeImmutability filePermissions;
    private FeImmutability folderPermissions;
}
