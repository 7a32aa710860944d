/*
 * Holds whether immutability is enabled, separate file and folder permission settings, an optional
 * timing policy and a flag for configuring by action. It converts to and from JSON through
 * ImmutabilitySettingsConverter and writes itself into a TextTable report: first a row with the
 * enabled state, the timing and the action flag, then the file permissions, then the folder
 * permissions.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.object.FeObjectType;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ImmutabilitySettings {

	/**
	 * Stored in JSON under the key isEnabled, not enabled.
	 */
	private boolean enabled;
	private FeImmutability filePermissions;
	private FeImmutability folderPermissions;
	private PolicyConfiguration policyConfiguration;
	private boolean canConfigureByAction;

	public ImmutabilitySettings(boolean enabled, FeImmutability filePermissions, FeImmutability folderPermissions,
			PolicyConfiguration policyConfiguration, boolean canConfigureByAction) {
		this.enabled = enabled;
		this.filePermissions = filePermissions;
		this.folderPermissions = folderPermissions;
		this.policyConfiguration = policyConfiguration;
		this.canConfigureByAction = canConfigureByAction;
	}

	public ImmutabilitySettings(JsonObject json) {
		ImmutabilitySettingsConverter.fillFromJson(json, this);
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		ImmutabilitySettingsConverter.fillFromJson(this, json);
		return json;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public FeImmutability getFilePermissions() {
		return filePermissions;
	}

	public void setFilePermissions(FeImmutability filePermissions) {
		this.filePermissions = filePermissions;
	}

	public FeImmutability getFolderPermissions() {
		return folderPermissions;
	}

	public void setFolderPermissions(FeImmutability folderPermissions) {
		this.folderPermissions = folderPermissions;
	}

	public PolicyConfiguration getPolicyConfiguration() {
		return policyConfiguration;
	}

	public void setPolicyConfiguration(PolicyConfiguration policyConfiguration) {
		this.policyConfiguration = policyConfiguration;
	}

	public boolean isCanConfigureByAction() {
		return canConfigureByAction;
	}

	public void setCanConfigureByAction(boolean canConfigureByAction) {
		this.canConfigureByAction = canConfigureByAction;
	}

	/**
	 * When disabled, only the Enabled cells are written. When enabled, filePermissions and
	 * folderPermissions must be non-null, since describeTo is called on both without a check.
	 */
	public void writeReport(TextTable tt) {
		tt.addCell("Enabled").addBooleanCell(enabled);
		if (enabled) {
			if (policyConfiguration != null) {
				// The after cells are added only when afterSeconds is at least 0 and a display
				// unit is set, because the shown value is converted into that unit; for example
				// 7200 seconds with unit HOURS shows After 2 next to the unit.
				if (policyConfiguration.getAfterSeconds() >= 0
						&& policyConfiguration.getAfterDisplayUnit() != null) {
					tt.addCell("After " + policyConfiguration.getAfterInSeconds())
							.addCell(policyConfiguration.getAfterDisplayUnit().toString());
				}
				// Unlike the after delay, a duration of 0 is not shown, because it must be
				// strictly positive.
				if (policyConfiguration.getDurationSeconds() > 0
						&& policyConfiguration.getDurationDisplayUnit() != null) {
					tt.addCell("For " + policyConfiguration.getDurationInSeconds())
							.addCell(policyConfiguration.getDurationDisplayUnit().toString());
				}
			}

			tt.addCell("Can configure by action").addBooleanCell(canConfigureByAction);
			// Ends the summary row so the file permission description starts on a row of its own;
			// a second row break separates the file description from the folder one.
			tt.endRow();

			filePermissions.describeTo(tt, FeObjectType.FILE);
			tt.endRow();

			folderPermissions.describeTo(tt, FeObjectType.FOLDER);
		}
	}
}
