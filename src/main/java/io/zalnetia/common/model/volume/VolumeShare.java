/*
 * Pairs a share name with a path. It converts to and from JSON through VolumeShareConverter under
 * the keys name and path.
 */
package io.zalnetia.common.model.volume;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class VolumeShare {
	private String name;
	private String path;

	public VolumeShare(String name, String path) {
		this.name = name;
		this.path = path;
	}

	/**
	 * Keys missing from the JSON leave their fields null.
	 */
	public VolumeShare(JsonObject json) {
		VolumeShareConverter.fromJson(json, this);
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		VolumeShareConverter.toJson(this, json);
		return json;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
