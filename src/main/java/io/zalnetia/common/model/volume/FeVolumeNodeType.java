package io.zalnetia.common.model.volume;

public enum FeVolumeNodeType {
	ON_PREM("onPrem"),
	PUBLIC_CLOUD("publicCloud"),
	PRIVATE_CLOUD("privateCloud"),
	ZALNETIA("zalnetia");
	
	private final String value;
	
	FeVolumeNodeType(String value) {
		this.value = value;
	}
	
	/**
	 * Emits the wire value, so PUBLIC_CLOUD becomes "publicCloud".
	 */
	public static String serialize(FeVolumeNodeType v) {
		return v.toString();
	}
	
	public static FeVolumeNodeType deserialize(String from) {
		return fromValue(from);
	}
		
	/**
	 * Gets the string value of the FeVolumeNodeType.
	 * 
	 * @return A string.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Creates a string representation for the FeVolumeNodeType.
	 * 
	 * @return A string.
	 */
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Case-insensitive match. Unknown or null input yields null, so callers must handle a missing
	 * type.
	 */
	public static FeVolumeNodeType fromValue(String value) {
		for (FeVolumeNodeType oft : values()) {
			if (oft.value.equalsIgnoreCase(value)) {
				return oft;
			}
		}
		return null;
	}
	
}
