/*
 * Describes moving a volume from oldPath to newPath together with the shares it exposes. JSON
 * round trips go through VolumeMigrationConverter, which nests each VolumeShare's own JSON.
 */
package io.zalnetia.common.model.volume;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class VolumeMigration {
	private List<VolumeShare> shares;
	private String oldPath;
	private String newPath;

	public VolumeMigration(List<VolumeShare> shares, String oldPath, String newPath) {
		// The list is stored by reference, so later changes to the caller's list show up here.
		this.shares = shares;
		this.oldPath = oldPath;
		this.newPath = newPath;
	}
	/**
	 * Any of the three fields the JSON lacks stays null.
	 */
	public VolumeMigration(JsonObject json) {
		VolumeMigrationConverter.fromJson(json, this);
	}
	public JsonObject toJson(){
		JsonObject json = new JsonObject();
		VolumeMigrationConverter.toJson(this,json);
		return json;
	}

	public List<VolumeShare> getShares() {
		return shares;
	}

	public void setShares(List<VolumeShare> shares) {
		this.shares = shares;
	}

	public String getOldPath() {
		return oldPath;
	}

	public void setOldPath(String oldPath) {
		this.oldPath = oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	public void setNewPath(String newPath) {
		this.newPath = newPath;
	}
}
