/*
 * Lifecycle and push-packet callbacks, implemented by the tray icon controller.
 */
package io.zalnetia;

import io.zalnetia.tray.common.TrayIconPacket;

interface TrayIconHandler {

    void start();

    void stop();

    void handlePush(TrayIconPacket packet);
}
