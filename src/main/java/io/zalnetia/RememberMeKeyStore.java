/*
 * Supplies the single key store for the remember-me key, naming its keyring account and service
 * from the runtime mode and the application naming helpers. A legacy name pair lets
 * migrateLegacyKeyring copy an existing keyring entry to the current names.
 */
package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.ZalnetiaEnv;

/// RememberMeKeyStore wraps and manages a "remember me" encryption key for authentication.
public class RememberMeKeyStore extends SecretKeyStore {
    // Same fields as SecretKeyStore, see that class for details
    private static final String rememberMeAccount;
    private static final String legacyRememberMeAccount;
    private static final String rememberMeService;
    private static final String legacyRememberMeService;

    static {
        // Same tagging as the global store, empty outside development mode, so both stores share
        // the account name and differ only by service name and key files.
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

        rememberMeAccount = AppPaths.getSlug() + identityTag;
        legacyRememberMeAccount = AppPaths.getLowerName() + identityTag;
        rememberMeService = "%s Remember Me".formatted(AppPaths.getCapitalizedName());
        legacyRememberMeService = "%s Remember Me".formatted(AppPaths.getBrandName());
    }

    private RememberMeKeyStore(String globalAccount, String globalService, String plainKeyFilename, String dpapiKeyFilename) {
        super(globalAccount, globalService, plainKeyFilename, dpapiKeyFilename);
    }

    public static void migrateLegacyKeyring() {
        // Copies the legacy entry's value under the current names without deleting the legacy
        // entry.
        migrateKeyring(legacyRememberMeAccount, legacyRememberMeService, rememberMeAccount, rememberMeService);
    }

    private static RememberMeKeyStore instance;

    public static RememberMeKeyStore getInstance() {
        // Lazily created once with this store's own key file names, distinct from those of the
        // global store.
        if (instance == null) {
            instance = new RememberMeKeyStore(rememberMeAccount, rememberMeService, "secureapp-aux.bin", "secureapp-win.bin");
        }
        return instance;
    }

}
