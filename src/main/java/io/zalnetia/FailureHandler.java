/*
 * Turns a failed Vert.x route into an error response: the failure's message is sent with the
 * context's status code through the inherited sendError. "Internal error" is used when there is no
 * failure or it has no message, and handle just delegates to handleFailure.
 */
package io.zalnetia;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

public class FailureHandler extends BaseHttpHandler implements Handler<RoutingContext> {
    public FailureHandler(ZalnetiaSession zalnetiaSession) {
        super(zalnetiaSession);
    }

    public void handleFailure(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        String failureMessage = routingContext.failure() != null ? routingContext.failure().getMessage() : null;
        if (failureMessage == null) {
            failureMessage = "Internal error";
        }
        sendError(response, routingContext.statusCode(), failureMessage);
    }

    @Override
    public void handle(RoutingContext routingContext) {
        handleFailure(routingContext);
    }
}
