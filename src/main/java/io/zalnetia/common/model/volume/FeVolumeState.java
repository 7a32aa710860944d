package io.zalnetia.common.model.volume;

public enum FeVolumeState {
	MOUNTED("mounted"),
	MOUNTING("mounting"),
	PENDING_ON_PREM("pendingOnPrem"),
	ON_PREM_ERROR("onPremError"),
	MIGRATING("migrating"),
	MIGRATION_ERROR("migrationError");
	
	private final String value;
	
	FeVolumeState(String value) {
		this.value = value;
	}
	
	/**
	 * Emits the camel-case wire value, so PENDING_ON_PREM becomes "pendingOnPrem".
	 */
	public static String serialize(FeVolumeState v) {
		return v.toString();
	}
	
	public static FeVolumeState deserialize(String from) {
		return fromValue(from);
	}
		
	/**
	 * Gets the string value of the FeVolumeState.
	 * 
	 * @return A string.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Creates a string representation for the FeVolumeState.
	 * 
	 * @return A string.
	 */
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Case-insensitive lookup. Returns null for an unrecognised or null state string.
	 */
	public static FeVolumeState fromValue(String value) {
		for (FeVolumeState oft : values()) {
			if (oft.value.equalsIgnoreCase(value)) {
				return oft;
			}
		}
		return null;
	}
}
