/*
 * Reports that this client's version is outdated: the bypass hook fires on every call, but the
 * listener is notified only once per process. The flag is cleared only when sending throws, so a
 * failed send is tried again on the next call.
 */
package io.zalnetia.core.general;

import io.zalnetia.ClientEventHooks;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.OutdatedVersionCause;
import io.zalnetia.NotificationSender;

import java.util.concurrent.atomic.AtomicBoolean;

import static io.zalnetia.common.Loggers.systemLogger;

public class OutdatedVersionNotifier {

    private static final AtomicBoolean notified = new AtomicBoolean(false);

    private static volatile NotificationSender listener;

    public static void setListener(NotificationSender listener) {
        OutdatedVersionNotifier.listener = listener;
    }

    public static void sendNotification(Boolean forceSet) {
        ClientEventHooks.getInstance().onBypassChanged(forceSet);

        // A null flag means metadata serialization is outdated; true and false both mean a forced
        // version.
        sendNotification(forceSet == null
                ? OutdatedVersionCause.METADATA_SERIALIZATION_OUTDATED
                : OutdatedVersionCause.FORCED_VERSION);
    }

    private static void sendNotification(OutdatedVersionCause cause) {
        NotificationSender currentListener = OutdatedVersionNotifier.listener;
        if (currentListener != null && notified.compareAndSet(false, true)) {
            try {
                currentListener.sendOutdatedVersion(cause);
            } catch (ZalnetiaException e) {
                notified.set(false);
                systemLogger.error("Cannot send outdated version notification", e);
            }
        }
    }
}
