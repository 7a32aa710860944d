/*
 * Extends StorageNode with a CloudCredentials configuration bound to the JSON key "conf", through
 * hand-written accessors rather than Lombok.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import io.zalnetia.objectStorage.credentials.CloudCredentials;

public class CloudConfigInfo extends StorageNode
{
    @JsonProperty("conf")
    private CloudCredentials conf;

    public CloudCredentials getConf()
    {
        return this.conf;
    }

    /**
     * The annotation routes the "conf" key through this setter when Jackson deserialises.
     */
    @JsonProperty("conf")
    public void setConf(CloudCredentials conf)
    {
        this.conf = conf;
    }
}
