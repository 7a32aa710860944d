/*
 * Carries branding values (a logo URL, a primary and a secondary color, and an identifier) as
 * plain strings with no format checks, converted to and from JSON by RebrandConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class Rebrand {

	private String logoUrl;
	private String primaryColor;
	private String secondaryColor;
	private String rebrandId;

	public Rebrand(String logoUrl, String primaryColor, String secondaryColor, String rebrandId) {
		this.logoUrl = logoUrl;
		this.primaryColor = primaryColor;
		this.secondaryColor = secondaryColor;
		this.rebrandId = rebrandId;
	}

	/**
	 * Keys missing from the JSON, or keys holding non-string values, leave the matching field
	 * null.
	 */
	public Rebrand(JsonObject json) {
		RebrandConverter.fillFromJson(json, this);
	}

	/**
	 * Null fields are left out of the returned object rather than written as JSON null.
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		RebrandConverter.fillFromJson(this, json);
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

	public String getRebrandId() {
		return rebrandId;
	}

	public void setRebrandId(String rebrandId) {
		this.rebrandId = rebrandId;
	}
}
