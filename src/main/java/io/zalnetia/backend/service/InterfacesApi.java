/*
 * Declares the asynchronous web-API contract for reading and updating the file-system and S3
 * interface settings. Each method takes the request context and completes its handler with a
 * ServiceResponse. The file-system update takes an FeInterfaceSettingsPatch body, while the S3
 * update takes an FeInterfaceConfigPatch.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettingsPatch;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.WebApiServiceGen;

/**
 * The API to manage the interfaces configurations.
 */
@WebApiServiceGen
public interface InterfacesApi {

    /**
     * A fixed address string for this service. Because it is an interface constant, it is
     * implicitly public static final.
     */
    String WEBSERVICE_ADDRESS_INTERFACESAPI = "interfacesApi.zalnetia";

    /**
     * Get the fileSystem interface settings
     */
    void getFileSystemInterfaceSettings(
        io.vertx.ext.web.api.service.ServiceRequest context,
        Handler<AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> handler
    );

    /**
     * Update the fileSystem interface settings
     */
    void updateFileSystemInterfaceSettings(
        FeInterfaceSettingsPatch body,
        io.vertx.ext.web.api.service.ServiceRequest context,
        Handler<AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> handler
    );

    /**
     * Get the s3 interface settings
     */
    void getS3InterfaceSettings(
        io.vertx.ext.web.api.service.ServiceRequest context,
        Handler<AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> handler
    );

    /**
     * Update the s3 interface settings
     */
    void updateS3InterfaceSettings(
        FeInterfaceConfigPatch body,
        io.vertx.ext.web.api.service.ServiceRequest context,
        Handler<AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> handler
    );
}
