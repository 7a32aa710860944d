/*
 * Holds a nonce string and a method string as a Vert.x data object, mapped to and from JSON by
 * SignedRequestConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class SignedRequest {

    private String nonce;

    private String method;

    public SignedRequest(String nonce, String method) {
        this.nonce = nonce;
        this.method = method;
    }

    /**
     * Either field stays null when its key is missing or not a string, and toJson then leaves that
     * key out.
     */
    public SignedRequest(JsonObject json) {
        SignedRequestConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        SignedRequestConverter.toJson(this, json);
        return json;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
