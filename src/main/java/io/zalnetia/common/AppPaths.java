/*
 * Works out where the application is installed and derives from that its display names, launcher
 * and service config files, service name and data folder, with separate rules for Windows, Linux
 * and macOS. Nearly every value starts at resolveInstallDir, which reads the running jar's
 * location in prod mode or uses a fixed per-system layout in dev or test mode; readAppName then
 * takes the app name from a parent folder of that directory. Most public getters read a Lazy or
 * LazyBoolean holder, so the work runs on the first successful call and later calls return the
 * stored value, null included.
 */
package io.zalnetia.common;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jnr.posix.util.Platform;

import org.apache.commons.lang3.StringUtils;

public final class AppPaths {

	/**
	 * prettyNameText only feeds the dev-mode Windows and macOS paths; lowerAppName feeds the
	 * dev-mode Linux path, the Linux name fallback and getLowerName; vendorName names the registry
	 * key and folder for the unnamed data folder.
	 */
	private static final String prettyNameText = "Zalnetia";
	private static final String lowerAppName = "zalnetia";
	private static final String vendorName = "Zalnetia";

	/**
	 * Builders run only inside get, after static initialisation has finished, so buildPrettyName
	 * can use dashPattern even though that field is declared further down. Once stored, a value
	 * stays fixed for the process even if the environment or install folder changes.
	 */
	private static final Lazy<String> prettyName = new Lazy<>(AppPaths::buildPrettyName);
	private static final Lazy<Path> installRootCache = new Lazy<>(AppPaths::resolveInstallRoot);
	private static final Lazy<Path> macResourcesCache = new Lazy<>(AppPaths::getMacResourcesDir);
	private static final LazyBoolean containerCache = new LazyBoolean(AppPaths::isContainerEnv);
	private static final LazyBoolean elevatedCache = new LazyBoolean(AppPaths::isElevatedDevMode);
	private static final Lazy<Path> updaterConfigCache = new Lazy<>(AppPaths::findLauncherConfig);
	private static final Lazy<Path> serviceConfigCache = new Lazy<>(AppPaths::findServiceConfigFile);
	private static final Lazy<String> serviceNameCache = new Lazy<>(AppPaths::findServiceExeName);
	private static final Lazy<String> appDataFolderCache = new Lazy<>(() -> buildDataFolder(true));
	private static final Lazy<String> defaultDataFolderCache = new Lazy<>(() -> buildDataFolder(false));
	private static final Lazy<String> slugCache = new Lazy<>(AppPaths::buildSlug);
	private static final Lazy<String> capitalizedNameCache = new Lazy<>(AppPaths::buildCapitalizedName);
	private static final Lazy<String> dashedNameCache = new Lazy<>(AppPaths::buildDashedName);

	public static String getPrettyName() {
		return prettyName.get();
	}

	public static Path getInstallRoot() {
		return installRootCache.get();
	}

	public static Path getResourcesDir() {
		return macResourcesCache.get();
	}

	public static boolean isInContainer() {
		return containerCache.get();
	}

	public static boolean isDevElevated() {
		return elevatedCache.get();
	}

	public static Path getUpdaterConfig() {
		return updaterConfigCache.get();
	}

	public static Path getServiceConfig() {
		return serviceConfigCache.get();
	}

	public static String getServiceName() {
		return serviceNameCache.get();
	}

	public static String getAppDataFolder() {
		return appDataFolderCache.get();
	}

	public static String getDefaultDataFolder() {
		return defaultDataFolderCache.get();
	}

	public static String getSlug() {
		return slugCache.get();
	}

	public static String getLowerName() {
		return lowerAppName;
	}

	public static String getCapitalizedName() {
		return capitalizedNameCache.get();
	}

	public static String getBrandName() {
		return vendorName;
	}

	public static String getDashedName() {
		return dashedNameCache.get();
	}

	/**
	 * Splits the app name at each dash and capitalizes every piece, so "my-cool-app" becomes "My
	 * Cool App"; a name without dashes only has its first letter raised.
	 */
	private static String buildPrettyName() {
		return dashPattern.splitAsStream(readAppName())
				.map(StringUtils::capitalize)
				.collect(Collectors.joining(" "));
	}

	/**
	 * On Windows the jar sits in an "app" folder under the install root, so in dev mode C:\Program
	 * Files\Zalnetia\app gives C:\Program Files\Zalnetia; on other systems the jar folder itself
	 * is the root, e.g. /opt/zalnetia/lib/app.
	 */
	private static Path resolveInstallRoot() {
		if (Platform.IS_WINDOWS) {
			return resolveInstallDir().getParent();
		}
		return resolveInstallDir();
	}

	private static Path getMacResourcesDir() {
		// From the dev-mode macOS layout /Applications/Zalnetia.app/Contents/app this gives
		// /Applications/Zalnetia.app/Contents/Resources; on any other system the result is null.
		if (Platform.IS_MAC) {
			return resolveInstallDir().resolveSibling("Resources");
		}
		return null;
	}

	/**
	 * Only Linux reads ZALNETIA_IN_CONTAINER, and any non-empty value counts as true, including
	 * "false" or "0".
	 */
	private static boolean isContainerEnv() {
		boolean inContainer = false;
		if (Platform.IS_LINUX) {
			String value = System.getenv("ZALNETIA_IN_CONTAINER");
			if (value != null && !value.isEmpty()) {
				inContainer = true;
			}
		}
		return inContainer;
	}

	private static boolean isElevatedDevMode() {
		// With this && order, Advapi32Util is called only after the Windows check passes, so the
		// native call never runs on Linux or macOS.
		return ZalnetiaEnv.DEV_MODE.asBool()
				&& Platform.IS_WINDOWS
				&& Advapi32Util.isCurrentProcessElevated();
	}

	/**
	 * Tries the install folder first, then on Linux a launcher script in the sibling bin folder; a
	 * missing install folder or no match gives null, and listing errors are rethrown unchecked.
	 */
	private static Path findLauncherConfig() {
		Path installDir = resolveInstallDir();
		if (!Files.exists(installDir)) {
			return null;
		}

		// Prefer a launcher .cfg file in the install dir
		try (Stream<Path> stream = Files.list(installDir)) {
			// Files.list gives no set order, so when several plain .cfg files exist any one of
			// them may be returned; "Zalnetia.cfg" qualifies, while "Zalnetia-updater.cfg" and
			// "Zalnetia-service.cfg" are skipped.
			Path found = stream.filter(file -> file.getFileName().toString().endsWith(".cfg"))
					.filter(file -> !file.getFileName().toString().endsWith("-updater.cfg"))
					.filter(file -> !file.getFileName().toString().endsWith("-service.cfg"))
					.findFirst()
					.orElse(null);
			if (found != null) {
				return found;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		// LINUX LOGIC: Check for launcher script in bin dir if we are in lib/app
		if (Platform.IS_LINUX && installDir.getNameCount() > 2) {
			Path binDir = installDir.getParent().getParent().resolve("bin");
			if (Files.isDirectory(binDir)) {
				try (Stream<Path> stream = Files.list(binDir)) {
					// Two entries are enough to tell whether bin holds exactly one without listing
					// the rest; an empty bin, or one with several entries, gives null.
					List<Path> files = stream.limit(2).toList();
					if (files.size() != 1) {
						return null;
					}

					Path script = files.getFirst().toAbsolutePath();
					// Heuristic check: small enough and looks like a script that invokes java
					if (Files.size(script) < 1024 * 1024) {
						// The script must start with "#!" and contain "java" on some line;
						// Files.lines reports undecodable bytes as UncheckedIOException while
						// streaming, and the catch below turns that into null.
						try (Stream<String> lines = Files.lines(script)) {
							List<String> contentLines = lines.toList();
							if (!contentLines.isEmpty() && contentLines.getFirst().startsWith("#!") &&
									contentLines.stream().anyMatch(line -> line.contains("java"))) {
								return script;
							}
						} catch (UncheckedIOException e) {
							// Not a readable text script, for example a native launcher
							return null;
						}
					}
				} catch (IOException e) {
					// Because Lazy stores nothing when its builder throws, the next
					// getUpdaterConfig call tries again.
					throw new UncheckedIOException(e);
				}
			}
		}

		return null;
	}

	private static Path findServiceConfigFile() {
		// Unlike findServiceExeName, this scans the app folder itself rather than its parent, and
		// it returns any matching file in no set order.
		if (Platform.IS_WINDOWS) {
			Path installDir = resolveInstallDir();
			if (!Files.exists(installDir)) {
				return null;
			}
			try (Stream<Path> stream = Files.list(installDir)) {
				return stream.filter(file -> file.getFileName().toString().endsWith("-service.cfg"))
						.findFirst()
						.orElse(null);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return null;
	}

	/**
	 * On Windows this scans the install root for "<name>-service.exe" and returns the prefix, so
	 * "Zalnetia-service.exe" gives "Zalnetia". A bare "-service.exe" leaves a blank prefix and is
	 * skipped. On Linux it returns the app name; on other systems it returns null.
	 */
	private static String findServiceExeName() {
		if (Platform.IS_WINDOWS) {
			try (Stream<Path> stream = Files.list(resolveInstallDir().getParent())) {
				return stream.map(file -> file.getFileName().toString())
						.filter(name -> name.endsWith("-service.exe"))
						.map(name -> name.substring(0, name.length() - "-service.exe".length()))
						.filter(Predicate.not(String::isBlank))
						.findFirst()
						.orElse(null);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else if (Platform.IS_LINUX) {
			return readAppName();
		}

		return null;
	}

	/**
	 * named chooses between the app name read from the install path and the fixed vendor name: an
	 * app folder "My App" gives <root>\MyApp on Windows and ~/.my-app on Linux or macOS, while
	 * named false gives <root>\Zalnetia or ~/.zalnetia.
	 */
	private static String buildDataFolder(boolean named) {
		String root;
		String leaf;
		if (Platform.IS_WINDOWS) {
			WinReg.HKEY hkey = WinReg.HKEY_LOCAL_MACHINE;
			String registryKeyPath = "SOFTWARE\\" + (named ? readAppName() : vendorName);
			String valueName = "LocalStorageFolder";
			// A LocalStorageFolder value under HKLM\SOFTWARE\<name> overrides the root, and
			// without it the ProgramData known folder is used. The registry key keeps any spaces
			// in the name, while the folder leaf drops them.
			if (Advapi32Util.registryValueExists(hkey, registryKeyPath, valueName)) {
				root = Advapi32Util.registryGetStringValue(hkey, registryKeyPath, valueName);
			} else {
				root = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData);
			}
			leaf = named ? readAppName().replace(" ", "") : vendorName;
		} else if (Platform.IS_LINUX) {
			root = System.getProperty("user.home");
			leaf = named ? ("." + readAppName().toLowerCase(Locale.ROOT).replace(" ", "-")) : ".zalnetia";
		} else if (Platform.IS_MAC) {
			root = System.getProperty("user.home");
			leaf = named ? ("." + readAppName().toLowerCase(Locale.ROOT).replace(" ", "-")) : ".zalnetia";
		} else {
			throw new UnsupportedOperationException("Unsupported Operating System");
		}
		return Path.of(root, leaf).toString();
	}

	private static String buildSlug() {
		// Locale.ROOT keeps the lowercasing independent of the default locale; spaces become
		// dashes, so "My App" gives "my-app".
		return readAppName().toLowerCase(Locale.ROOT).replace(" ", "-");
	}

	private static String buildCapitalizedName() {
		return StringUtils.capitalize(readAppName());
	}

	private static String buildDashedName() {
		return readAppName().toLowerCase(Locale.ROOT).replace(" ", "-");
	}

	/**
	 * Not cached, so every builder that calls it resolves the install folder again. Windows takes
	 * the folder above "app" (C:\Program Files\Zalnetia\app gives "Zalnetia"), Linux the folder
	 * two levels up (/opt/zalnetia/lib/app gives "zalnetia"), and macOS the bundle name without
	 * ".app" (/Applications/Zalnetia.app/Contents/app gives "Zalnetia").
	 */
	private static String readAppName() {
		Path installFolder = resolveInstallDir();
		if (Platform.IS_WINDOWS) {
			return installFolder.getParent().getFileName().toString();
		} else if (Platform.IS_LINUX) {
			Path parent = installFolder.getParent().getParent();
			String name;
			if (parent.getFileName() == null) {
				name = lowerAppName;
			} else {
				name = parent.getFileName().toString();
			}
			return name;
		} else if (Platform.IS_MAC) {
			String lastPathFragment = installFolder.getParent().getParent().getFileName().toString();

			if (lastPathFragment.endsWith(".app")) {
				String name = lastPathFragment.substring(0, lastPathFragment.length() - ".app".length());
				if (name.isBlank()) {
					throw new UnsupportedOperationException("macOS installation app name must not be blank");
				}
				return name;
			}
			throw new UnsupportedOperationException("macOS installation folder must end with .app");
		} else {
			throw new UnsupportedOperationException("Unsupported Operating System");
		}
	}

	/**
	 * Prod mode applies unless dev mode or the system property zalnetia.junit_test is on. It locates
	 * this class's jar and URL-decodes the path so that "%20" becomes a space. It throws when the
	 * classes are not loaded from a jar.
	 */
	private static Path resolveInstallDir() {
		if (!ZalnetiaEnv.DEV_MODE.asBool() && !Boolean.getBoolean("zalnetia.junit_test")) { // prod mode
			// URLDecoder turns "+" into a space, so literal plus signs are encoded first to
			// survive decoding: a location path "/opt/c++/app.jar" decodes back to itself instead
			// of getting spaces.
			String decodedUrl = URLDecoder.decode(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
			if (!decodedUrl.endsWith(".jar")) {
				throw new UnsupportedOperationException("Cannot run jar (prod) mode outside a jar!");
			} else {
				if (Platform.IS_WINDOWS) {
					// On Windows the URL path has a slash before the drive letter, as in
					// "/C:/Program Files/Zalnetia/app/x.jar", so the first character is dropped
					// before Path.of.
					return Path.of(decodedUrl.substring(1)).getParent();
				}
				return Path.of(decodedUrl).getParent();
			}
		} else { // Development Mode
			if (Platform.IS_WINDOWS) {
				return Path.of("C:\\Program Files", prettyNameText, "app");
			} else if (Platform.IS_LINUX) {
				return Path.of("/opt", lowerAppName, "lib/app");
			} else if (Platform.IS_MAC) {
				return Path.of("/Applications", prettyNameText + ".app", "Contents/app");
			} else {
				throw new UnsupportedOperationException("Unsupported Operating System");
			}
		}
	}

	private static boolean isInDocker() {
		if (Files.exists(Path.of("/.dockerenv"))) {
			return true;
		}
		Path cgroup = Path.of("/proc/1/cgroup");
		if (Files.exists(cgroup)) {
			try (Stream<String> lines = Files.lines(cgroup, StandardCharsets.UTF_8)) {
				return lines.anyMatch(line -> line.contains("/docker"));
			} catch (IOException | UncheckedIOException e) {
				return false;
			}
		}
		return false;
	}

	private static final Pattern dashPattern = Pattern.compile("-");

	/**
	 * Holds one computed value behind a private lock, so concurrent first calls run the supplier
	 * once. The separate initialized flag lets a null result be stored too; if the supplier
	 * throws, nothing is stored and the next get runs it again.
	 */
	private static final class Lazy<T> {

		private final Object lock = new Object();
		private final Supplier<T> supplier;
		private boolean initialized;
		private T value;

		private Lazy(Supplier<T> supplier) {
			this.supplier = Objects.requireNonNull(supplier);
			this.initialized = false;
			this.value = null;
		}

		T get() {
			synchronized (lock) {
				if (!initialized) {
					value = supplier.get();
					initialized = true;
				}
				return value;
			}
		}
	}

	/**
	 * Same contract as Lazy, for a primitive boolean result.
	 */
	private static final class LazyBoolean {

		private final Object lock = new Object();
		private final BooleanSupplier supplier;
		private boolean initialized;
		private boolean value;

		private LazyBoolean(BooleanSupplier supplier) {
			this.supplier = Objects.requireNonNull(supplier);
			this.initialized = false;
			this.value = false;
		}

		boolean get() {
			synchronized (lock) {
				if (!initialized) {
					value = supplier.getAsBoolean();
					initialized = true;
				}
				return value;
			}
		}
	}

	private AppPaths() {
	}
}
