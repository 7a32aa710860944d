/*
 * Jackson-mapped client branding that shares the logo and colour fields of the pre-login variant
 * and adds a mount point name and rebrand id.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ClientWhiteLabel
{
    @JsonProperty("logoUrl")
    private String logoUrl;

    @JsonProperty("menuColor")
    private String menuColor;

    @JsonProperty("accentColor")
    private String accentColor;

    @JsonProperty("mountPointName")
    private String mountPointName;

    @JsonProperty("rebrandId")
    private String rebrandId;

}
