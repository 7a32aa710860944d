/*
 * Lombok-generated holder pairing a local StorageEndpointConfig with the platform's OnPremNode
 * record.
 */
package io.zalnetia;

import io.zalnetia.client.model.OnPremNode;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CoreOnPremNode {
    private StorageEndpointConfig configuration;
    private OnPremNode platformNode;
}
