package io.zalnetia.client;

import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.SendNotificationRequest;

/**
 * Notifications (job errors and reports, low disk, outdated version, custom node state) sent to
 * the platform.
 */
public interface NotificationsApi {
    ApiResponseWHttpInfo<Void> sendNotification(SendNotificationRequest notification) throws ZalnetiaException;
}
