/*
 * Holds an identifier, a name and an expiry instant, round-tripped as JSON through
 * ExpiringIdentityConverter, and can add itself to a TextTable report as one pair of cells.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true)
public class ExpiringIdentity {

	private String id;
	private String name;
	private Instant expiresAt;

	public ExpiringIdentity(String id, String name, Instant expiresAt) {
		this.id = id;
		this.name = name;
		this.expiresAt = expiresAt;
	}


	public ExpiringIdentity(JsonObject json) {
		ExpiringIdentityConverter.fillFromJson(json, this);
	}

	public JsonObject toJson() {
		var json = new JsonObject();
		ExpiringIdentityConverter.fillFromJson(this, json);
		return json;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Instant getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Instant expiresAt) {
		this.expiresAt = expiresAt;
	}

	/**
	 * Adds the name and then the expiry, formatted from its epoch milliseconds, as two cells.
	 * expiresAt must be set, or toEpochMilli is called on null and throws NullPointerException.
	 */
	public void writeReport(TextTable tt) {
		var expiresAtText = LocalTimeUtil.formatEpochMillis(expiresAt.toEpochMilli());
		tt.addCell(name).addCell(expiresAtText);
	}
}
