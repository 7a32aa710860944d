/*
 * Supplies the single key store for the application-wide secret key. The static block computes its
 * keyring account and service names once, from the runtime mode and the application naming
 * helpers. A legacy name pair lets migrateLegacyKeyring copy an existing keyring entry over to the
 * current names.
 */
package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.ZalnetiaEnv;

/// GlobalSecretKeyStore wraps and manages a global encryption key for secret storage.
public class GlobalSecretKeyStore extends SecretKeyStore {
    // Same fields as SecretKeyStore, see that class for details
    private static final String globalAccount;
    private static final String legacyGlobalAccount;
    private static final String globalService;
    private static final String legacyGlobalService;

    static {
        // Outside development mode there is no tag. Development mode adds "-dev", or "-dev-extra"
        // when the extra mode is also on, and an elevated development process adds "-admin", so a
        // slug of "app" becomes "app-dev-admin".
        String identityTag = "";

        if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
            identityTag = "-dev-extra";

            if (AppPaths.isDevElevated()) {
                identityTag += "-admin";
            }
        }
        else if (ZalnetiaEnv.DEV_MODE.asBool()) {
            identityTag = "-dev";

            if (AppPaths.isDevElevated()) {
                identityTag += "-admin";
            }
        }

        globalAccount = AppPaths.getSlug() + identityTag;
        legacyGlobalAccount = AppPaths.getLowerName() + identityTag;
        globalService = "%s Global Secrets".formatted(AppPaths.getCapitalizedName());
        legacyGlobalService = "%s Global Secrets".formatted(AppPaths.getBrandName());
    }

    private GlobalSecretKeyStore(String globalAccount, String globalService, String plainKeyFilename, String dpapiKeyFilename) {
        super(globalAccount, globalService, plainKeyFilename, dpapiKeyFilename);
    }

    public static void migrateLegacyKeyring() {
        // Writes the legacy entry's value under the current names and leaves the legacy entry in
        // place.
        migrateKeyring(legacyGlobalAccount, legacyGlobalService, globalAccount, globalService);
    }

    private static GlobalSecretKeyStore instance;

    public static GlobalSecretKeyStore getInstance() {
        // Created lazily on the first call with fixed key file names; later calls return the same
        // object.
        if (instance == null) {
            instance = new GlobalSecretKeyStore(globalAccount, globalService, "secureapp-global-aux.bin", "secureapp-global-win.bin");
        }
        return instance;
    }

}
