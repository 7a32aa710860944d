/*
 * Each constant resolves its typed value once, when the enum is initialized: an environment
 * variable override comes first, then the zalnetia.properties classpath resource, then a default.
 * A missing value without a default throws inside the enum constructor, so the first use of any
 * constant fails. PropertyType parses raw text and guards the typed accessors, which throw
 * UnsupportedOperationException on a mismatched conversion. Defaults are stored unparsed, so each
 * must already be the Java type its accessor casts to.
 */
package io.zalnetia.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.Properties;

public enum ZalnetiaEnv {
	/**
	 * The two-argument form has no override and no default, so the key must be present in the
	 * properties file.
	 */
	DEV_MODE(PropertyType.BOOLEAN, "zalnetia.dev_mode"),
	DEV_EXTRA_MODE(PropertyType.BOOLEAN, "zalnetia.dev_extra_mode", "ZALNETIA_DEV_EXTRA_MODE", false),
	PLATFORM_URL(PropertyType.STRING, "zalnetia.platform_url"),
	PLATFORM_PUBLIC_URL(PropertyType.STRING, "zalnetia.platform_public_url"),
	PLATFORM_ROOT_URL(PropertyType.STRING, "zalnetia.platform_root_url"),
	/**
	 * No environment override; -1L is a Long so asLong and asInt can cast it.
	 */
	PLATFORM_READ_TIMEOUT_MILLIS(PropertyType.LONG, "zalnetia.platform_read_timeout_millis", null, -1L),
	PLATFORM_VERSION_CHECK_BASE_URL(PropertyType.STRING, "zalnetia.platform_version_check_base_url"),
	PLATFORM_UPDATER_BASE_URL(PropertyType.STRING, "zalnetia.platform_updater_base_url"),
	APP_VERSION(PropertyType.STRING, "zalnetia.app_version"),
	APP_MICRO_VERSION(PropertyType.STRING, "zalnetia.app_micro_version"),
	UPDATER_VERSION(PropertyType.STRING, "zalnetia.updater_version"),
	/**
	 * Comma-separated URLs ConnectionMonitor probes to tell whether the machine is online.
	 */
	CONNECTIVITY_URLS(PropertyType.STRING, "zalnetia.connectivity_urls", "ZALNETIA_CONNECTIVITY_URLS",
			"https://www.google.com,https://aws.amazon.com,https://azure.microsoft.com"),
	;

	private final PropertyType type;
	private final String key;
	private final String overrideEnvKey;
	/**
	 * Holds a String, Boolean, Long or Double, depending on the property type or the default's
	 * type.
	 */
	private final Object value;

	ZalnetiaEnv(PropertyType type, String key) {
		this(type, key, null, null);
	}

	ZalnetiaEnv(PropertyType type, String key, String overrideEnvKey, Object defaultValue) {
		this.type = Objects.requireNonNull(type);
		this.key = Objects.requireNonNull(key);
		this.overrideEnvKey = overrideEnvKey;
		this.value = PropertyLoader.resolveValue(type, key, overrideEnvKey, defaultValue);
	}

	public String getPropertyKey() {
		return key;
	}

	public String getOverrideEnvKey() {
		return overrideEnvKey;
	}

	/**
	 * Works for every type: STRING casts directly, the others use String.valueOf, so a LONG 5000
	 * gives "5000".
	 */
	public String asString() {
		return type.asString(value);
	}

	/**
	 * Only BOOLEAN supports this; any other type throws UnsupportedOperationException.
	 */
	public boolean asBool() {
		return type.asBoolean(value);
	}

	/**
	 * Narrows the stored number, so a DOUBLE 2.9 gives 2 and a LONG outside int range wraps.
	 */
	public int asInt() {
		return type.asNumber(value).intValue();
	}

	public long asLong() {
		return type.asNumber(value).longValue();
	}

	public double asDouble() {
		return type.asNumber(value).doubleValue();
	}

	@Override
	public String toString() {
		// Prints the key and resolved value, such as "zalnetia.dev_mode = true".
		return String.format("%s = %s", key, value);
	}

	private enum PropertyType {
		STRING {
			@Override
			Object parseValue(String s) {
				return s;
			}

			@Override
			String asString(Object value) {
				return (String) value;
			}
		},

		BOOLEAN {
			@Override
			Object parseValue(String s) {
				// Case-insensitive, so "TRUE" is accepted, but "yes" or "1" throw during enum
				// initialization.
				if ("true".equalsIgnoreCase(s)) {
					return true;
				}

				if ("false".equalsIgnoreCase(s)) {
					return false;
				}

				throw new IllegalArgumentException("Invalid boolean property value: must be 'true' or 'false'");
			}

			@Override
			Boolean asBoolean(Object value) {
				return (Boolean) value;
			}
		},

		LONG {
			@Override
			Object parseValue(String s) {
				// Throws NumberFormatException for text such as "5s" or "1.5".
				return Long.valueOf(s);
			}

			@Override
			Number asNumber(Object value) {
				return (Number) value;
			}
		},

		DOUBLE {
			@Override
			Object parseValue(String s) {
				return Double.valueOf(s);
			}

			@Override
			Number asNumber(Object value) {
				return (Number) value;
			}
		};

		/**
		 * Only raw text from the environment or the properties file is parsed; defaults bypass it.
		 */
		abstract Object parseValue(String s);

		String asString(Object value) {
			return String.valueOf(value);
		}

		Boolean asBoolean(Object value) {
			throw unsupported("Boolean");
		}

		Number asNumber(Object value) {
			throw unsupported("Number");
		}

		private UnsupportedOperationException unsupported(String type) {
			return new UnsupportedOperationException(
					String.format("Cannot convert property value of type %s to %s", this.name(), type));
		}
	}

	private static final class PropertyLoader {
		private PropertyLoader() {}

		private static final String propertiesFileName = "zalnetia.properties";
		/**
		 * Loaded once, when PropertyLoader is first used during construction of the first
		 * constant; a load failure surfaces as an UncheckedIOException from enum initialization.
		 */
		private static final Properties properties = loadProperties();

		static Object resolveValue(PropertyType type, String name, String overrideEnvKey, Object defaultValue) {
			String raw = null;
			if (overrideEnvKey != null) {
				raw = System.getenv(overrideEnvKey);
			}
			// An empty environment variable counts as unset, so an empty ZALNETIA_DEV_EXTRA_MODE
			// falls back to the file's "zalnetia.dev_extra_mode".
			if (raw == null || raw.isEmpty()) {
				raw = properties.getProperty(name);
			}
			// An empty value in the file is also treated as missing.
			if (raw == null || raw.isEmpty()) {
				if (defaultValue != null) {
					return defaultValue;
				}
				else {
					throw new IllegalArgumentException(
							String.format("Zalnetia property '%s' is not defined " +
									"and no default value is available", name));
				}
			}
			else {
				return type.parseValue(raw);
			}
		}

		private static Properties loadProperties() {
			// A name without a leading slash resolves against this package, i.e.
			// io/zalnetia/common/zalnetia.properties on the classpath.
			try (InputStream stream = PropertyLoader.class.getResourceAsStream(propertiesFileName)) {
				if (stream == null) {
					throw new IOException("Could not find Zalnetia properties resource file");
				}

				var result = new Properties();
				// Properties.load from an InputStream reads the file as ISO-8859-1, so other
				// characters need escapes.
				result.load(stream);

				return result;
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
