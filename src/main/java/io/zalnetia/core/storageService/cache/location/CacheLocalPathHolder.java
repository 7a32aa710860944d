/*
 * Pairs a cache folder Path with a format version and converts it to and from JSON through the
 * nested Jackson serializer and deserializer. Equality and hashing use only the path.
 * Serialization writes an object under keys "p" and "v". The latest version stores a plain path
 * string, or null for the default cache folder; the legacy version stores a URI. Deserialization
 * accepts that object or a bare string (read as legacy), resolves the path through AppDirs, and
 * always returns a holder marked latest, so serializing it again uses the latest form.
 */
package io.zalnetia.core.storageService.cache.location;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

@JsonDeserialize(using = CacheLocalPathHolder.CacheLocalPathHolderDeserializer.class)
@JsonSerialize(using = CacheLocalPathHolder.CacheLocalPathHolderSerializer.class)
public class CacheLocalPathHolder {
	private static final String PATH_KEY = "p";
	private static final String VERSION_KEY = "v";

	private final Path path;
	private final Version version;

	public static CacheLocalPathHolder ofLatest(Path path) {
		return new CacheLocalPathHolder(path, Version.latest());
	}

	public static CacheLocalPathHolder ofLegacy(Path path) {
		return new CacheLocalPathHolder(path, Version.legacy());
	}

	private CacheLocalPathHolder(Path path, Version version) {
		this.path = Objects.requireNonNull(path);
		this.version = Objects.requireNonNull(version);
	}

	public Path getPath() {
		return path;
	}

	Version getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object other) {
		// The version is ignored, so legacy and latest holders for the same path are equal.
		return other instanceof CacheLocalPathHolder that && Objects.equals(this.path, that.path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}

	@Override
	public String toString() {
		return path.toString();
	}

	/**
	 * For the latest version this fails when AppDirs has no session local folder. A path equal to
	 * AppDirs.getCacheDir() becomes null, which deserializePath turns back into the current cache
	 * folder.
	 */
	private static String serializePath(Path path, Version version) throws IOException {
		// a legacy holder is read back as a URI (deserializePath), so it is written as one
		String rawPath = version.isAtLeast(Version.NULL_DEFAULT_CACHE) ? path.toString() : path.toUri().toString();
		if (version.isAtLeast(Version.NULL_DEFAULT_CACHE)) {
			var userDir = AppDirs.getSessionLocalDir();
			if (userDir == null) {
				throw new IOException("Cannot serialize cache local path because user session folder is not set");
			}

			if (path.equals(AppDirs.getCacheDir())) {
				rawPath = null;
			}
		}
		return rawPath;
	}

	/**
	 * Picks the parsing rule by version. NULL_DEFAULT_CACHE takes null as the cache folder and
	 * anything else as a plain path. LEGACY needs a non-null URI string. If that string names the
	 * session cache folder while it differs from the cache folder, the cache folder is returned
	 * instead. Bad path or URI syntax is rethrown as IOException with the raw string and the
	 * version number.
	 */
	private static Path deserializePath(String rawPath, Version version) throws IOException {
		try {
			return switch (version) {
				case NULL_DEFAULT_CACHE -> {
					var userDir = AppDirs.getSessionLocalDir();
					if (userDir == null) {
						throw new IOException("Cannot deserialize cache local path because user session folder is not set");
					}
					yield rawPath == null ? AppDirs.getCacheDir() : Path.of(rawPath);
				}
				case LEGACY -> {
					var localDir = AppDirs.getSessionLocalDir();
					if (localDir == null) {
						throw new IOException("Cannot deserialize cache local path because user session folder is not set");
					}
					var roamingDir = AppDirs.getSessionRoamingDir();
					if (roamingDir == null) {
						throw new IOException("Cannot deserialize cache local path because non-white-label user session folder is not set");
					}

					var legacySessionCacheDir = AppDirs.getSessionCacheDir();
					var cacheDir = AppDirs.getCacheDir();

					if (rawPath == null) {
						throw new IOException("Cannot deserialize invalid null cache local path with version %d".formatted(version.value()));
					}

					var location = Path.of(new URI(rawPath));
					if (!legacySessionCacheDir.equals(cacheDir)) {
						if (location.equals(legacySessionCacheDir)) {
							Loggers.systemLogger.info(
									"[WHITE-LABEL-MIGRATION] Migrating default cache local path to white-label cache folder '{}'", cacheDir);
							location = cacheDir;
						}
					}
					yield location;
				}
			};
		} catch (InvalidPathException e) {
			throw new IOException("Cannot deserialize invalid cache local path '%s' with version %d".formatted(rawPath, version.value()), e);
		} catch (URISyntaxException e) {
			throw new IOException("Cannot deserialize invalid cache local path URI '%s' with version %d".formatted(rawPath, version.value()), e);
		}
	}

	@SuppressWarnings("unused")
	enum Version {
		LEGACY,
		NULL_DEFAULT_CACHE;

		private static final List<Version> versions = List.of(Version.values());

		static Version legacy() {
			return LEGACY;
		}

		static Version latest() {
			return versions.getLast();
		}

		/**
		 * Maps a stored number back by position. E.g. 1 gives NULL_DEFAULT_CACHE, while -1 or 2
		 * throw.
		 */
		static Version ofValue(int value) throws IOException {
			if (value >= 0 && value < versions.size()) {
				return versions.get(value);
			} else {
				throw new IOException("Invalid cache local path holder version value: " + value);
			}
		}

		int value() {
			return ordinal();
		}

		boolean isAtLeast(Version other) {
			return this.ordinal() >= other.ordinal();
		}
	}

	public static class CacheLocalPathHolderSerializer extends StdSerializer<CacheLocalPathHolder> {

		public CacheLocalPathHolderSerializer() {
			super(CacheLocalPathHolder.class);
		}

		@Override
		public void serialize(CacheLocalPathHolder cacheLocalPathHolder, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException {
			// Converted before writeStartObject, so a failure leaves no partial object in the
			// output.
			String pathAsString = serializePath(cacheLocalPathHolder.getPath(), cacheLocalPathHolder.getVersion());

			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField(PATH_KEY, pathAsString);
			jsonGenerator.writeNumberField(VERSION_KEY, cacheLocalPathHolder.getVersion().value());
			jsonGenerator.writeEndObject();
		}
	}

	public static class CacheLocalPathHolderDeserializer extends StdDeserializer<CacheLocalPathHolder> {

		public CacheLocalPathHolderDeserializer() {
			super(CacheLocalPathHolder.class);
		}

		@Override
		public CacheLocalPathHolder deserialize(JsonParser parser, DeserializationContext deserializationContext)
				throws IOException, JacksonException {
			// A bare JSON string is the older format and is parsed as a legacy URI.
			if (parser.currentToken() == JsonToken.VALUE_STRING) { // backward compatible deserialize
				return CacheLocalPathHolder.ofLatest(deserializePath(parser.getText(), Version.legacy()));
			} else {
				JsonNode node = parser.readValueAsTree();
				// asText(null) lets a JSON null path through as null, which NULL_DEFAULT_CACHE
				// reads as the cache folder.
				return CacheLocalPathHolder.ofLatest(deserializePath(
						node.get(PATH_KEY).asText(null),
						Version.ofValue(node.get(VERSION_KEY).asInt(Version.legacy().value()))
				));
			}
		}
	}
}
