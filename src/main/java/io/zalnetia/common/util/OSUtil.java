package io.zalnetia.common.util;

import io.zalnetia.common.model.FePlatformType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Facts about the operating system this agent runs on.
 */
public class OSUtil {

	public static final FePlatformType osType = detectOsType(System.getProperty("os.name", ""));

	private OSUtil() {
	}

	static FePlatformType detectOsType(String osName) {
		String name = osName.toLowerCase(Locale.ROOT);
		if (name.startsWith("windows")) {
			return FePlatformType.WINDOWS;
		}
		if (name.startsWith("mac") || name.startsWith("darwin")) {
			return FePlatformType.MAC;
		}
		if (name.contains("linux") || name.contains("nux") || name.contains("nix")) {
			return FePlatformType.LINUX;
		}
		return FePlatformType.OTHER;
	}

	public static boolean isWindows() {
		return osType == FePlatformType.WINDOWS;
	}

	/**
	 * Name, version and architecture of the OS, such as "Linux 6.1 (amd64)".
	 */
	public static String getOsDescription() {
		String name = System.getProperty("os.name");
		if (name == null) {
			return null;
		}
		return name + " " + System.getProperty("os.version", "") + " (" + System.getProperty("os.arch", "") + ")";
	}

	/**
	 * The host name of this machine, or null when it cannot be resolved.
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			String env = System.getenv(isWindows() ? "COMPUTERNAME" : "HOSTNAME");
			return env == null || env.isBlank() ? null : env;
		}
	}

	/**
	 * A serial number or machine id that stays the same across runs, or null when none can be
	 * read.
	 */
	public static String getSerialNumber() {
		try {
			String serial = switch (osType) {
				case WINDOWS -> lastLine(ProcessRunner.runAndCapture(true, true,
						"powershell", "-NoProfile", "-Command", "(Get-CimInstance Win32_BIOS).SerialNumber"));
				case MAC -> macSerial(ProcessRunner.runAndCapture(true, true,
						"ioreg", "-c", "IOPlatformExpertDevice", "-d", "2"));
				case LINUX -> readFirst(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));
				default -> null;
			};
			return serial == null || serial.isBlank() ? null : serial.trim();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static String lastLine(String output) {
		String[] lines = output.strip().split("\\R");
		return lines[lines.length - 1];
	}

	private static String macSerial(String output) {
		for (String line : output.split("\\R")) {
			if (line.contains("IOPlatformSerialNumber")) {
				int end = line.lastIndexOf('"');
				int start = line.lastIndexOf('"', end - 1);
				return start >= 0 && end > start ? line.substring(start + 1, end) : null;
			}
		}
		return null;
	}

	private static String readFirst(Path... paths) throws IOException {
		for (Path path : paths) {
			if (Files.isReadable(path)) {
				return Files.readString(path);
			}
		}
		return null;
	}
}
