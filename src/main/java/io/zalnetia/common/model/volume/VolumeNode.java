/*
 * Abstract base for nodes of a volume, holding id, provider id, name, an int ttfb and a node type.
 * Subclasses supply accept so that a TextTable can visit each kind of node. The JSON constructor
 * and toJson here do no work, so moving these fields through JSON goes through
 * VolumeNodeConverter, which uses the getters and setters below.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * define base node.
 *
 */
@DataObject(generateConverter = true)
public abstract class VolumeNode  {

    private String id;
    private String providerId;
    private String name;
    private int ttfb;
    private FeVolumeNodeType type;

    /**
     * Stores the given values as they are, without checks, so a null id, name or type is kept.
     */
    public VolumeNode(String id, String providerId, String name, int ttfb, FeVolumeNodeType type) {
        this.id = id;
        this.providerId = providerId;
        this.name = name;
        this.ttfb = ttfb;
        this.type = type;
    }

    /**
     * Every field keeps its default: references stay null and ttfb stays 0.
     */
    public VolumeNode(JsonObject nodeJsonObject) {
        // intentionally reads nothing at this level
    }

    public JsonObject toJson() {
        // no JSON form at this level
        return null;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTtfb() {
        return ttfb;
    }

    /**
     * ttfb is a plain int with no range check, so negative values are stored too.
     */
    public void setTtfb(int ttfb) {
        this.ttfb = ttfb;
    }

    public FeVolumeNodeType getType() {
        return type;
    }

    public void setType(FeVolumeNodeType type) {
        this.type = type;
    }

    /**
     * visitable
     * @see io.zalnetia.common.TextTable for details
     * @param textTable textTable object
     */
    public abstract void accept(TextTable textTable);

}
