package io.zalnetia;

import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;

/**
 * Turns one client request into the reply written back to that client.
 */
interface RequestProcessor {
    /**
     * Process the incoming request and produces a reply.
     *
     * @param request incoming request
     * @return reply; may be `null`, in which case nothing is sent back
     */
    TrayIconPacket process(TrayIconRequest request);
}
