package io.zalnetia;

import io.zalnetia.backend.service.InterfacesApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettingsPatch;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

/**
 * The file-system and S3 interface settings. A read answers the settings as they stand; an update
 * applies the patch and answers the settings that result. Failures are thrown as ApiError.
 */
public class InterfaceSettingsApiImpl implements InterfacesApi {
    private final ZalnetiaSession session;

    public InterfaceSettingsApiImpl(ZalnetiaSession session) {
        this.session = session;
    }

    @Override
    public void getFileSystemInterfaceSettings(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(SettingsFactory.buildServerSettings().toJson())));
    }

    @Override
    public void updateFileSystemInterfaceSettings(FeInterfaceSettingsPatch body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        if (body == null) {
            throw ApiError.newSimpleException(400, "Missing interface settings");
        }
        InterfaceSettingsApplier.applyMountSettings(session, body);
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(SettingsFactory.buildServerSettings().toJson())));
    }

    @Override
    public void getS3InterfaceSettings(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(SettingsFactory.buildSettings(session).toJson())));
    }

    @Override
    public void updateS3InterfaceSettings(FeInterfaceConfigPatch body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        if (body == null) {
            throw ApiError.newSimpleException(400, "Missing interface settings");
        }
        InterfaceSettingsApplier.applyS3InterfaceSettings(session, body);
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(SettingsFactory.buildSettings(session).toJson())));
    }

    /**
     * Same order as the other services: a migration answers first, then login, then the lock.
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
