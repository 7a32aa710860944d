/*
 * Jackson-mapped set of branding strings available before login, covering images, colours, domain
 * origin, download link and page title; Lombok generates accessors, equals, hashCode and toString.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ClientPreLoginWhiteLabel
{
    @JsonProperty("logoUrl")
    private String logoUrl;

    @JsonProperty("menuColor")
    private String menuColor;

    @JsonProperty("accentColor")
    private String accentColor;

    @JsonProperty("domainOrigin")
    private String domainOrigin;

    @JsonProperty("downloadLink")
    private String downloadLink;

    @JsonProperty("faviconUrl")
    private String faviconUrl;

    @JsonProperty("pageTitle")
    private String pageTitle;
}
