/*
 * Serves the certificate API operations against the current session: register, delete and list.
 * Each operation runs checkAccess first, so a refused session throws an ApiError before the
 * handler is called. Otherwise each one answers through an already-completed future.
 */
package io.zalnetia;

import io.zalnetia.backend.service.CertificatesApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ExpiringIdentity;
import io.zalnetia.common.model.NamedCertificate;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

import java.util.List;

public class CertificatesApiImpl implements CertificatesApi {
    private final ZalnetiaSession session;

    public CertificatesApiImpl(ZalnetiaSession session) {
        this.session = session;
    }

    @Override
    public void createCertificate(NamedCertificate body, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(RequestUtils.registerCertificate(session, body).toJson())));
    }

    @Override
    public void deleteCertificate(String identity, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        // Deletion is done by passing the raw identity to setDecodedValue; the reply is status 204
        // with no body.
        RequestUtils.setDecodedValue(session, identity);
        handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
    }

    @Override
    public void listCertificates(ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        List<ExpiringIdentity> certificates = CertificateLister.listCertificates(session);
        JsonArray response = new JsonArray();
        // Each certificate becomes one JSON element, and an empty list yields an empty array.
        certificates.forEach(it -> response.add(it.toJson()));
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(response)));
    }

    /**
     * The checks run in a fixed order, so a session with diagnostics enabled reports
     * migrationInProgress even when it is also logged out or locked.
     */
    private void checkAccess() {
        if (session.isDiagnosticsEnabled()) {
            throw ApiError.migrationInProgress();
        }
        if (!session.isLoggedIn()) {
            throw ApiError.notLoggedIn();
        }
        if (session.isLocked()) {
            throw ApiError.sessionLocked();
        }
    }
}
