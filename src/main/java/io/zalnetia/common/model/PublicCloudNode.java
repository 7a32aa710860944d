/*
 * Represents a VolumeNode of type PUBLIC_CLOUD that adds a location and a cloud id. JSON reading
 * and writing go through PublicCloudNodeConverter, and accept renders the node as a name/location
 * pair in a TextTable.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.zalnetia.common.model.volume.VolumeNode;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class PublicCloudNode extends VolumeNode {

    private FeLocation location;

    private FeCloudId cloudId;

    public PublicCloudNode(String id, String providerId, String name, int ttfbMs, FeLocation location, FeCloudId cloudId) {
        // The type is fixed to PUBLIC_CLOUD here; only the JSON path or setType can give it
        // another value.
        super(id, providerId, name, ttfbMs, FeVolumeNodeType.PUBLIC_CLOUD);
        this.location = location;
        this.cloudId = cloudId;
    }

    public PublicCloudNode(JsonObject entries) {
        // The superclass parses its own fields first. The converter then reads those keys again
        // along with location and cloudId, so for shared keys the converter's handling applies
        // last.
        super(entries);
        PublicCloudNodeConverter.fromEntries(entries, this);
    }

    @Override
    public JsonObject toJson() {
        var entries = new JsonObject();
        PublicCloudNodeConverter.toJsonObject(this, entries);
        return entries;
    }

    public FeLocation getLocation() {
        return location;
    }

    public void setLocation(FeLocation location) {
        this.location = location;
    }

    public FeCloudId getCloudId() {
        return cloudId;
    }

    public void setCloudId(FeCloudId cloudId) {
        this.cloudId = cloudId;
    }

    @Override
    public void accept(TextTable table) {
        // Requires a non-null location, because toString is called on it directly.
        table.addCell(getName()).addCell(location.toString());
    }
}
