package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The white-label names of the mount point folder, kept in a properties file in the local
 * config folder. A rebranded agent takes the account name as its mount point name on first
 * login.
 */
public class WhiteLabelProps {

	private static final String PROPERTIES_FILE = "white-label.properties";
	private static final String MOUNT_POINT_NAME = "mountPointName";
	private static final String DEV_MOUNT_POINT_NAME = "devMountPointName";
	private static final String DEV_EXTRA_MOUNT_POINT_NAME = "devExtraMountPointName";

	private String mountPointName;
	private String devMountPointName;
	private String devExtraMountPointName;

	private WhiteLabelProps(String mountPointName, String devMountPointName, String devExtraMountPointName) {
		this.mountPointName = mountPointName;
		this.devMountPointName = devMountPointName;
		this.devExtraMountPointName = devExtraMountPointName;
	}

	public static File getPropertiesFile() {
		return AppDirs.getLocalConfigDir().resolve(PROPERTIES_FILE).toFile();
	}

	/**
	 * The app's own names: its pretty name, with " Dev" or " Dev Extra" for the dev modes.
	 */
	public static WhiteLabelProps createDefault() {
		String name = AppPaths.getPrettyName();
		return new WhiteLabelProps(name, name + " Dev", name + " Dev Extra");
	}

	/**
	 * Reads the properties file. A missing or unreadable file gives the defaults, with no mount
	 * point name when the file lacks one.
	 */
	public static WhiteLabelProps load() {
		WhiteLabelProps defaults = createDefault();
		File file = getPropertiesFile();
		if (!file.exists()) {
			return new WhiteLabelProps(null, defaults.devMountPointName, defaults.devExtraMountPointName);
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		} catch (IOException e) {
			Loggers.systemLogger.error("[WHITE LABEL] Cannot read white label properties", e);
		}
		return new WhiteLabelProps(
				properties.getProperty(MOUNT_POINT_NAME),
				properties.getProperty(DEV_MOUNT_POINT_NAME, defaults.devMountPointName),
				properties.getProperty(DEV_EXTRA_MOUNT_POINT_NAME, defaults.devExtraMountPointName));
	}

	/**
	 * Writes the names to the properties file; a failure is logged.
	 */
	public void save() {
		Properties properties = new Properties();
		if (mountPointName != null) {
			properties.setProperty(MOUNT_POINT_NAME, mountPointName);
		}
		if (devMountPointName != null) {
			properties.setProperty(DEV_MOUNT_POINT_NAME, devMountPointName);
		}
		if (devExtraMountPointName != null) {
			properties.setProperty(DEV_EXTRA_MOUNT_POINT_NAME, devExtraMountPointName);
		}
		File file = getPropertiesFile();
		AppDirs.ensureDirectory(file.toPath().getParent());
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		} catch (IOException e) {
			Loggers.systemLogger.error("[WHITE LABEL] Cannot save white label properties", e);
		}
	}

	public String getMountPointName() {
		return mountPointName;
	}

	public void setMountPointName(String mountPointName) {
		this.mountPointName = mountPointName;
	}

	public String getDevMountPointName() {
		return devMountPointName;
	}

	public String getDevExtraMountPointName() {
		return devExtraMountPointName;
	}
}
