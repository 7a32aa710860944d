/*
 * Sends a report log named by the log_name parameter, after the login and lock checks, and only
 * when the path built from that name sits directly in the report directory.
 */
package io.zalnetia;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.report.Report;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.Path;

/**
 * Serves a report log file by its name, as long as it lies in the report directory.
 */
public class LogFileHandler extends BaseHttpHandler implements Handler {
    public LogFileHandler(ZalnetiaSession session) {
        super(session);
    }

    public void serve(RoutingContext context) {
        HttpServerRequest request = context.request();
        HttpServerResponse response = context.response();
        String logName = request.getParam("log_name");
        if (!session.isLoggedIn()) {
            sendError(response, 401, "You are not logged in. Please, run the 'login' command");

        } else if (session.isLocked()) {
            sendError(
                response, 423, "Your session is locked. Please, run the 'unlock' command");

        } else {
            Path path = Report.getLogPath(logName);
            // Path.equals compares the paths as they stand, without touching the disk, so any name
            // whose resolved parent is not exactly the report directory gets a 400 instead of the
            // file.
            if (!path.getParent().equals(AppDirs.getReportDir())) {
                sendError(response, 400, "Report log name '%s' is incorrect", logName);
            } else {
                sendLogFile(context, path.toString());
            }
        }
    }

    @Override
    public void handle(Object e) {
        serve((RoutingContext) e);
    }
}
