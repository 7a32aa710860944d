package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.SendNotificationRequest;

import jakarta.ws.rs.core.GenericType;

/**
 * Platform client of the notifications: POST /notifications with the notification as JSON.
 */
public class NotificationsApiImpl extends AuthenticatingClient implements NotificationsApi {

    NotificationsApiImpl(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    @Override
    public ApiResponseWHttpInfo<Void> sendNotification(SendNotificationRequest notification) throws ZalnetiaException {
        if (notification == null) {
            throw new IllegalArgumentException("Missing the required parameter 'body' when calling sendNotification");
        }
        return invokeApi(InvokeApiArgs.<Void>builder(new GenericType<Void>() {
                })
                .setPath("/notifications")
                .setMethod(HTTPMethod.POST)
                .setBody(notification)
                .setContentType(new String[]{"application/json"})
                .build());
    }
}
