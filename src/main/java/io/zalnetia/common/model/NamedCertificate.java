/*
 * Pairs a name with certificate text as a Vert.x data object, converted to and from JSON by
 * NamedCertificateConverter under the keys name and cert.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class NamedCertificate {

	private String name;
	private String cert;

	public NamedCertificate(String name, String cert) {
		this.name = name;
		this.cert = cert;
	}
	/**
	 * Fields not present in the JSON stay null.
	 */
	public NamedCertificate(JsonObject json) {
		NamedCertificateConverter.fillFromJson(json, this);
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		NamedCertificateConverter.fillFromJson(this, json);
		return json;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}
}
