package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;

import java.util.List;
import java.util.Map;

/**
 * Class used to store the settings specific to the endpoint interface. Basically this only store the fact that
 * the scope is an endpoint and the list of ports (one per volume) it should listen to.
 */
@DataObject(generateConverter = true, inheritConverter = true)
public class EndpointSettings extends InterfaceSettingsBase
{
    /**
     * The list of ports the endpoint needs to listen to (one port per volume).
     */
    private List<FeInterfacePortPatch> ports;

    /**
     * Creates a new instance of this endpoint and with the scope type set as endpoint.
     *
     * @param ports The list of ports the endpoint needs to listen to.
     */
    public EndpointSettings(final List<FeInterfacePortPatch> ports)
    {
        // This constructor always fixes the scope to ENDPOINT. The json constructor instead takes
        // the scope from the "type" key.
        super(FeS3ScopeType.ENDPOINT);
        this.ports = ports;
    }

    /**
     * Creates a instance of this class from the given json object.
     * @param jsonObject The json object that contains the instance details.
     */
    public EndpointSettings(final JsonObject jsonObject)
    {
        // The base constructor sets nothing from the json. Both "ports" and "type" are read by the
        // converter on the next line.
        super(jsonObject);
        EndpointSettingsConverter.readEntries(jsonObject, this);
    }

    /**
     * Converts this instance to a json object.
     *
     * @return The json object representing this instance.
     */
    @Override
    public JsonObject toJson()
    {
        final JsonObject toReturn = new JsonObject();
        EndpointSettingsConverter.writeJson(this, toReturn);

        return toReturn;
    }

    /**
     * Gets the list of ports the endpoint needs to listen to.
     * @return The list of ports the endpoint needs to listen to.
     */
    public List<FeInterfacePortPatch> getPorts()
    {
        return ports;
    }

    /**
     * Changes the list of ports the endpoint needs to listen to.
     * @param ports The list of ports the endpoint needs to listen to.
     */
    public void setPorts(final List<FeInterfacePortPatch> ports)
    {
        this.ports = ports;
    }

    /**
     * Describe this instance to the given table builder.
     *
     * @param tableBuilder The table builder to describe to.
     * @param volumeMap A map where volume id are keys and volume names as value a to get volume name.
     */
    @Override
    public void describe(final TextTable tableBuilder, final Map<String, String> volumeMap)
    {
        super.describe(tableBuilder, volumeMap);
        if (ports == null)
        {
            return;
        }
        // For each volume
        for (final FeInterfacePortPatch volumeEndpointPort : ports)
        {
            // An id missing from volumeMap is not skipped. String concatenation of the null lookup
            // yields a row labelled "Port for volume 'null'".
            tableBuilder.addCell("Port for volume '" + volumeMap.get(volumeEndpointPort.getVolumeId()) + "'").addIntCell(volumeEndpointPort.getPort());
        }
    }
}
