/*
 * Serves the log of one user action over HTTP. handleRequest reads the action_id parameter and
 * refuses with 401 when the session is not logged in or 423 when it is locked. Otherwise it looks
 * the action up in the session's disk status. Only a download-object action with a target gets its
 * log file sent; every other case answers 400.
 */
package io.zalnetia;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

import io.zalnetia.common.model.userActions.progress.DownloadObjectProgress;

public class ActionLogHandler extends BaseHttpHandler implements Handler {
    public ActionLogHandler(ZalnetiaSession session) {
        super(session);
    }

    public void handleRequest(RoutingContext context) {
        var request = context.request();
        var response = context.response();

        var actionId = request.getParam("action_id");

        // Login is checked before lock, so a logged-out session gets 401 even if it is also
        // locked.
        if (!session.isLoggedIn()) {
            sendError(response, 401, "You are not logged in. Please, run the 'login' command");
        } else if (session.isLocked()) {
            sendError(response, 423, "Your session is locked. Please, run the 'unlock' command");
        } else {
            var action = session.getDiskStatus().getProgressByName(actionId);

            if (action == null) {
                sendError(response, 400, "Action with id '%s' not found", actionId);
            } else {
                switch (action.getType()) {
                    case DOWNLOAD_OBJECT -> {
                        // The cast relies on getType returning DOWNLOAD_OBJECT only for
                        // DownloadObjectProgress instances.
                        var progress = (DownloadObjectProgress) action;
                        var target = progress.getTarget();

                        if (target == null) {
                            sendError(response, 400, "Action log not available");
                        } else {
                            sendLogFile(context, target);
                        }
                    }

                    default ->
                        sendError(response, 400, "Action log not available");
                }
            }
        }
    }

    @Override
    public void handle(Object event) {
        // Vert.x delivers a RoutingContext here; any other event type would fail the cast with
        // ClassCastException.
        handleRequest((RoutingContext) event);
    }
}
