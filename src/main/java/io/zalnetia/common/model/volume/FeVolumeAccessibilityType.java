package io.zalnetia.common.model.volume;

public enum FeVolumeAccessibilityType {
	ACCESSIBLE("accessible"), AIR_GAPPED("airGapped");
	
	private final String value;
	
	FeVolumeAccessibilityType(String value) {
		this.value = value;
	}
	
	/**
	 * Writes the wire value, not the constant name, so AIR_GAPPED becomes "airGapped".
	 */
	public static String serialize(FeVolumeAccessibilityType v) {
		return v.toString();
	}
	
	public static FeVolumeAccessibilityType deserialize(String from) {
		return fromValue(from);
	}
		
	/**
	 * Gets the string value of the FeVolumeAccessibilityType.
	 * 
	 * @return A string.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Creates a string representation for the FeVolumeAccessibilityType.
	 * 
	 * @return A string.
	 */
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Matching ignores case, so "AIRGAPPED" also maps to AIR_GAPPED. Unknown or null text returns
	 * null instead of throwing.
	 */
	private static FeVolumeAccessibilityType fromValue(String value) {
		for (FeVolumeAccessibilityType oft : values()) {
			if (oft.value.equalsIgnoreCase(value)) {
				return oft;
			}
		}
		return null;
	}

	public String toPrettyString() {
		return switch (this) {
			case ACCESSIBLE -> "air-gap disabled";
			case AIR_GAPPED -> "air-gap enabled";
		};
	}
}
