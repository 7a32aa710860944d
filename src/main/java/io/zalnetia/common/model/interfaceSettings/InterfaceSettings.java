/*
 * Holds a scope type together with both a single bucket port and a per-volume list of endpoint
 * ports, and renders them as JSON or as table rows. The JSON constructor fills the fields through
 * InterfaceSettingsConverter, and toJson writes them back the same way. The scope type decides
 * which of the two port fields describe shows.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.volume.Volume;

import java.util.List;

@DataObject(generateConverter = true)
public class InterfaceSettings
{
    /**
     * Type of S3 scope to use.
     */
    private FeS3ScopeType scopeType;

    /**
     * Port on which the bucket listens.
     */
    private int bucketPort;

    /**
     * Ports on which each endpoint listens.
     */
    private List<FeInterfacePort> endpointPorts;

    /**
     * The list is kept by reference, so later changes the caller makes to it show up here.
     */
    public InterfaceSettings(FeS3ScopeType scopeType, int bucketPort, List<FeInterfacePort> endpointPorts)
    {
        this.scopeType = scopeType;
        this.bucketPort = bucketPort;
        this.endpointPorts = endpointPorts;
    }

    /**
     * Fields absent from the JSON keep Java defaults: a null scope type and list, and a bucket
     * port of 0.
     */
    public InterfaceSettings(JsonObject jsonObject)
    {
        InterfaceSettingsConverter.readEntries(jsonObject, this);
    }

    public JsonObject toJson()
    {
        final JsonObject toReturn = new JsonObject();
        InterfaceSettingsConverter.writeJson(this, toReturn);

        return toReturn;
    }

    public FeS3ScopeType getScopeType()
    {
        return scopeType;
    }

    public void setScopeType(final FeS3ScopeType scopeType)
    {
        this.scopeType = scopeType;
    }

    public int getBucketPort()
    {
        return bucketPort;
    }

    public void setBucketPort(final int bucketPort)
    {
        this.bucketPort = bucketPort;
    }

    public List<FeInterfacePort> getEndpointPorts()
    {
        return endpointPorts;
    }

    public void setEndpointPorts(final List<FeInterfacePort> endpointPorts)
    {
        this.endpointPorts = endpointPorts;
    }

    /**
     * Needs a non-null scope type, and for any scope other than BUCKET a non-null endpoint port
     * list. Each port is matched to the volume with the same id; a port whose volume id is not in
     * the list writes no row, so two ports with only one known volume give one row.
     */
    public void describe(final TextTable table, final List<Volume> volumes)
    {
        table.addCell("Scope").addCell(scopeType.getValue());
        if (scopeType == FeS3ScopeType.BUCKET)
        {
            table.addCell("Port").addIntCell(bucketPort);
        }
        else
        {
            for (final FeInterfacePort port : endpointPorts)
            {
                final Volume chosenVolume = volumes.stream()
                        .filter(v -> v.getId().equals(port.getVolumeId()))
                        .findAny().orElse(null);
                if (chosenVolume != null)
                {
                    table.addCell("Port for volume '" + chosenVolume.getName() + "'").addIntCell(port.getPort());
                }
            }
        }
    }
}
