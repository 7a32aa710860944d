package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;

import java.util.Map;

/**
 * Class used to store the settings specific to the Bucket interface. Basically this only store the fact that
 * the scope is a bucket and the port it should listen to.
 */
@DataObject(generateConverter = true, inheritConverter = true)
public class BucketSettings extends InterfaceSettingsBase
{
    /**
     * The port the bucket endpoint needs to listen to.
     */
    private Integer port;

    /**
     * Creates a new instance of this class with a scope type of bucket.
     * @param port The port that the bucket endpoint needs to listen to.
     */
    public BucketSettings(Integer port)
    {
        // This constructor always fixes the scope to BUCKET. The json constructor instead takes
        // the scope from the "type" key.
        super(FeS3ScopeType.BUCKET);
        this.port = port;
    }

    /**
     * Creates a new instance of this class from a json object.
     * @param jsonObject The json object that contains the instance details.
     */
    public BucketSettings(JsonObject jsonObject)
    {
        // The base constructor sets nothing from the json. The scope type comes from the "type"
        // key, which the converter reads on the next line.
        super(jsonObject);
        BucketSettingsConverter.readEntries(jsonObject, this);
    }

    /**
     * Produces the json representation of this instance.
     *
     * @return The json object representing this instance.
     */
    @Override
    public JsonObject toJson()
    {
        // This overrides the base toJson, which returns null. The result holds "port" and "type",
        // each only when non-null.
        final JsonObject toReturn = new JsonObject();
        BucketSettingsConverter.writeJson(this, toReturn);

        return toReturn;
    }

    /**
     * Gets the port the bucket needs to listen to.
     * @return The port the bucket needs to listen to.
     */
    public Integer getPort()
    {
        return port;
    }

    /**
     * Changes the port the bucket needs to listen to.
     * @param port The port the bucket needs to listen to.
     */
    public void setPort(final Integer port)
    {
        this.port = port;
    }

    /**
     * Describe this instance to the given table builder.
     *
     * @param tableBuilder The table builder to describe to.
     * @param volumeMap A map where volume id are keys and volume names as value a to get volume name.
     */
    @Override
    public void describe(final TextTable tableBuilder, Map<String, String> volumeMap)
    {
        // The base adds the "Scope" row first, so the port row always follows it.
        super.describe(tableBuilder, volumeMap);
        tableBuilder.addCell("Port").addIntCell(port);
    }
}
