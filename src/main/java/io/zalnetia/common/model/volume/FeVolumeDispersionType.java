package io.zalnetia.common.model.volume;

public enum FeVolumeDispersionType {
	WORLDWIDE("worldwide"),
	CONTINENT("continent"),
	COUNTRY("country");
	
	private final String value;
	
	FeVolumeDispersionType(String value) {
		this.value = value;
	}
	
	/**
	 * Emits the lowercase wire value such as "continent", which deserialize reads back.
	 */
	public static String serialize(FeVolumeDispersionType v) {
		return v.toString();
	}
	
	public static FeVolumeDispersionType deserialize(String from) {
		return fromValue(from);
	}
		
	/**
	 * Gets the string value of the FeVolumeDispersionType.
	 * 
	 * @return A string.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Creates a string representation for the FeVolumeDispersionType.
	 * 
	 * @return A string.
	 */
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Case-insensitive lookup by wire value. Returns null, not an exception, for unknown or null
	 * text.
	 */
	public static FeVolumeDispersionType fromValue(String value) {
		for (FeVolumeDispersionType oft : values()) {
			if (oft.value.equalsIgnoreCase(value)) {
				return oft;
			}
		}
		return null;
	}
}
