/*
 * Jackson-mapped pairing of a storage node with its index and a migration key; Lombok supplies
 * accessors and both constructors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeMigration {

    @JsonProperty("node")
    private StorageNode node;

    @JsonProperty("index")
    private int index;

    @JsonProperty("migrationKey")
    private String migrationKey;

}
