/*
 * Answers Vert.x API calls about private nodes for one session. Each handler first runs
 * checkAccess, which throws an ApiError instead of calling the handler when the session cannot be
 * used. It then builds JSON from the session's node data and completes the handler with a
 * succeeded future.
 */
package io.zalnetia;

import io.zalnetia.backend.service.PrivateNodesApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.privateNode.FePrivateNode;
import io.zalnetia.common.model.privateNode.PrivateNodeError;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.validation.RequestParameter;

import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;

public class PrivateNodesService implements PrivateNodesApi
{
    /**
     * Every handler reads from and checks this one session.
     */
    private final ZalnetiaSession session;

    public PrivateNodesService(ZalnetiaSession session)
    {
        this.session = session;
    }

    @Override
    public void getPrivateNodeById(String nodeId, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler)
    {
        checkAccess();

        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(PrivateNodes.buildPrivateNode(session, nodeId).toJson())));
    }

    @Override
    public void listPrivateNodes(ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler)
    {
        checkAccess();

        // Each listed entry is rebuilt from its provider id and sorted by name ignoring case, so
        // the names beta and Alpha come out as Alpha, beta; the LinkedHashSet keeps that order and
        // drops a node equal to one already added.
        SequencedSet<FePrivateNode> nodes = session.listPrivateNodes().stream()
                .map(entry -> PrivateNodes.buildPrivateNode(session, entry.getProviderId()))
                .sorted(Comparator.comparing(FePrivateNode::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(LinkedHashSet<FePrivateNode>::new, LinkedHashSet::add, AbstractCollection::addAll);

        JsonArray result = new JsonArray();
        nodes.forEach(node -> result.add(node.toJson()));

        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(result)));
    }

    @Override
    public void verifyPrivateNode(String nodeId, RequestParameter config, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler)
    {
        checkAccess();

        // The returned errors become a JSON array, which is [] when the list is empty.
        List<PrivateNodeError> errors = PrivateNodeService.createPrivateNode(session, nodeId, config);
        JsonArray array = new JsonArray();
        errors.forEach(error -> array.add(error.toJson()));
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
    }

    @Override
    public void updatePrivateNode(String nodeId, RequestParameter config, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler)
    {
        checkAccess();

        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(PrivateNodeService.updatePrivateNode(session, nodeId, config).toJson())));
    }

    private void checkAccess()
    {
        // The checks run in a fixed order, so a session with diagnostics enabled gets
        // migrationInProgress even if it is also logged out or locked.
        if ( session.isDiagnosticsEnabled() ) {
            throw ApiError.migrationInProgress();
        }

        if ( !session.isLoggedIn() ) {
            throw ApiError.notLoggedIn();
        }

        if ( session.isLocked() ) {
            throw ApiError.sessionLocked();
        }
    }
}
