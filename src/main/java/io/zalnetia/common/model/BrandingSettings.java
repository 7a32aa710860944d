/*
 * Holds seven text settings used for branding (logo and favicon URLs, primary and secondary
 * colors, domain origin, download link and page title) and converts them to and from a Vert.x
 * JsonObject. The JSON constructor and toJson both delegate to BrandingSettingsConverter. That
 * converter reads only string-valued keys and writes only non-null fields, so a round trip keeps
 * set values and leaves unset ones absent.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class BrandingSettings {
    private String logoUrl;
    private String primaryColor;
    private String secondaryColor;
    private String domainOrigin;
    private String downloadLink;
    private String faviconUrl;

    private String pageTitle;

    /**
     * The parameter order differs from the assignment order: faviconUrl comes before pageTitle in
     * the signature, so positional callers must follow the signature, not the field list.
     */
    public BrandingSettings(String logoUrl, String primaryColor, String secondaryColor, String domainOrigin, String downloadLink, String faviconUrl, String pageTitle) {
        this.logoUrl = logoUrl;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.domainOrigin = domainOrigin;
        this.downloadLink = downloadLink;
        this.pageTitle = pageTitle;
        this.faviconUrl = faviconUrl;
    }

    /**
     * Starts with every field null and fills only keys present in json with a string value; a
     * missing key or a non-string value such as a number leaves that field null.
     */
    public BrandingSettings(JsonObject json) {
        BrandingSettingsConverter.readEntries(json, this);
    }

    /**
     * Builds a new JsonObject on each call, so keys added to or removed from the result do not
     * change this instance.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        BrandingSettingsConverter.writeJson(this, json);
        return json;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public String getDomainOrigin() {
        return domainOrigin;
    }

    public void setDomainOrigin(String domainOrigin) {
        this.domainOrigin = domainOrigin;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getFaviconUrl() {
        return faviconUrl;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
}
