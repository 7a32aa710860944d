/*
 * Reads a rebrand id once from rebrand.json in the install root and loads white-label properties
 * lazily, keeping them in an AtomicReference until clearRebrandCache resets it. The properties
 * come from WhiteLabelProps.load when an id exists and from createDefault otherwise.
 * checkLoginAccount compares an account's rebrand id with the app's, and on a match saves the
 * account as mount point name when none is set.
 */
package io.zalnetia.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.zalnetia.WhiteLabelProps;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

public final class Rebrand {

	private static final String rebrandFileName = "rebrand.json";
	private static final String rebrandIdKey = "rebrandId";

	private static final String rebrandId = readRebrandId();
	private static final AtomicReference<WhiteLabelProps> rebrandConfig = new AtomicReference<>(null);

	private static String readRebrandId() {
		Path rebrandFile = AppPaths.getInstallRoot().resolve(rebrandFileName);
		JsonMapper mapper = new JsonMapper();
		try {
			JsonNode root = mapper.readTree(rebrandFile.toFile());
			if (root.has(rebrandIdKey)) {
				String id = root.get(rebrandIdKey).asText();
				Loggers.systemLogger.info("[WHITE LABEL] Rebrand id found '{}'", id);
				return id;
			}
			Loggers.systemLogger.error("[WHITE LABEL] Bad rebrand file format");
			return null;
		} catch (IOException e) {
			Loggers.systemLogger.info("[WHITE LABEL] No rebrand id found");
			return null;
		}
	}

	private Rebrand() {
	}

	public static String getRebrandId() {
		return rebrandId;
	}

	public static WhiteLabelProps getRebrandProperties() {
		WhiteLabelProps current = rebrandConfig.get();
		if (current != null) {
			return current;
		}
		// Under contention, updateAndGet may call resolveProperties more than once, but because
		// that returns any value already stored, the first stored object is kept.
		return rebrandConfig.updateAndGet(Rebrand::resolveProperties);
	}

	public static void clearRebrandCache() {
		rebrandConfig.set(null);
	}

	public static boolean checkLoginAccount(String account, String accountRebrandId) {
		WhiteLabelProps props = getRebrandProperties();
		// Without an app rebrand id, every account passes and nothing is saved. With id "a", an
		// account id of null or "b" fails and is logged.
		if (rebrandId != null) {
			if (!rebrandId.equals(accountRebrandId)) {
				Loggers.systemLogger.error("Bad login account - application rebrand id = {} - account rebrand id = {}",
						rebrandId,
						(accountRebrandId != null) ? accountRebrandId : "none");
				return false;
			} else if (account != null && props.getMountPointName() == null) {
				props.setMountPointName(account);
				props.save();
			}
		}
		return true;
	}

	private static WhiteLabelProps resolveProperties(WhiteLabelProps current) {
		if (current != null) {
			return current;
		}
		if (rebrandId != null) {
			return WhiteLabelProps.load();
		}
		Loggers.systemLogger.info("[WHITE LABEL] Using default white label properties");
		return WhiteLabelProps.createDefault();
	}
}
