/*
 * Maps session state and client-model objects to front-end types: the host platform, live bridge
 * connections, pre-login branding, rebrand data and migration status.
 */
package io.zalnetia;

import io.zalnetia.client.model.ClientPreLoginWhiteLabel;
import io.zalnetia.client.model.ClientWhiteLabel;
import io.zalnetia.common.model.BrandingSettings;
import io.zalnetia.common.model.ClientSource;
import io.zalnetia.common.model.FeMigrationState;
import io.zalnetia.common.model.FeMigrationStatus;
import io.zalnetia.common.model.FePlatformType;
import io.zalnetia.common.model.Rebrand;

import java.util.List;
import java.util.stream.Collectors;

import jnr.posix.util.Platform;

public class ModelConverter {

    public static FePlatformType currentPlatform() {
        // The checks run in order and the first true flag wins; a host that matches none of them
        // gets OTHER.
        if (Platform.IS_WINDOWS) {
            return FePlatformType.WINDOWS;
        } else if (Platform.IS_MAC) {
            return FePlatformType.MAC;
        } else if (Platform.IS_LINUX) {
            return FePlatformType.LINUX;
        } else {
            return FePlatformType.OTHER;
        }
    }

    public static List<ClientSource> listConnections(ZalnetiaSession session) {
        // Builds one ClientSource per bridge client from its socket URI, its remote address as
        // text, the client name and its connect time.
        return session.getEventBus().getBridgeClients().stream()
                .map(connection -> new ClientSource(
                        connection.getSocket().uri(),
                        connection.getSocket().remoteAddress().toString(),
                        connection.getName(),
                        connection.getConnectedAt()
                ))
                .collect(Collectors.toList());
    }

    public static BrandingSettings convertSession(ClientPreLoginWhiteLabel cw) {
        // Unlike convertLink there is no null guard here, so cw must not be null.
        return new BrandingSettings(
                cw.getLogoUrl(),
                cw.getAccentColor(),
                cw.getMenuColor(),
                cw.getDomainOrigin(),
                cw.getDownloadLink(),
                cw.getFaviconUrl(),
                cw.getPageTitle()
        );
    }

    public static Rebrand convertLink(ClientWhiteLabel cw) {
        // A null white label maps to null rather than to an empty Rebrand.
        if (cw == null) {
            return null;
        }
        return new Rebrand(
                cw.getLogoUrl(),
                cw.getAccentColor(),
                cw.getMenuColor(),
                cw.getRebrandId()
        );
    }

    public static FeMigrationStatus migrationState(ZalnetiaSession session) {
        MigrationStatus ms = session.getFeatureFlags();
        if (ms.needsMigration()) {
            // The error detail decides the state: a null detail gives IN_PROGRESS with the status
            // message, and any other detail gives ERROR carrying that detail.
            return ms.getErrorDetail() == null
                    ? new FeMigrationStatus(FeMigrationState.IN_PROGRESS, ms.getStatusMessage())
                    : new FeMigrationStatus(FeMigrationState.ERROR, ms.getErrorDetail());
        } else {
            // When no migration is needed the result is null, not a status object.
            return null;
        }
    }

}
