/*
 * A VolumeNode of type ON_PREM that adds a protocol and an address, and adds a name and protocol
 * row when accept is given a TextTable.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.zalnetia.common.model.volume.VolumeNode;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class FeOnPremNode extends VolumeNode {

    private FeOnPremNodeProtocol protocol;
    private String address;

    /**
     * The node type is fixed to ON_PREM; the other four common values go to the VolumeNode
     * constructor.
     */
    public FeOnPremNode(
            String id, String providerId, String name, int ttfb, FeOnPremNodeProtocol protocol, String address) {
        super(id, providerId, name, ttfb, FeVolumeNodeType.ON_PREM);
        this.protocol = protocol;
        this.address = address;
    }

    /**
     * super(json) runs first, then VolumeNodeConverter.readEntries fills fields from the same json
     * into this object.
     */
    public FeOnPremNode(JsonObject json) {
        super(json);
        VolumeNodeConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        VolumeNodeConverter.writeJson(this, json);
        return json;
    }

    public FeOnPremNodeProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(FeOnPremNodeProtocol protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Adds two cells, the node name and the protocol value followed by on-prem node; a null
     * protocol throws NullPointerException.
     */
    @Override
    public void accept(TextTable textTable) {
        textTable.addCell(getName()).addCell(protocol.getValue() + " on-prem node");
    }
}
