/*
 * Holds an email, a secret and an optional ssoCode, and converts them to and from JsonObject
 * through FeCredentialsConverter, which both the JSON constructor and toJson call.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeCredentials {
    private String email;
    private String secret;
    private String ssoCode;


    /**
     * Leaves ssoCode null, so toJson omits the ssoCode key until setSsoCode is called.
     */
    public FeCredentials(String email, String secret) {
        this.email = email;
        this.secret = secret;
    }

    /**
     * Any field whose key is absent or whose value is not a string stays null.
     */
    public FeCredentials(JsonObject json) {
        FeCredentialsConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        FeCredentialsConverter.writeJson(this, json);
        return json;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }

    public String getSsoCode() {
        return ssoCode;
    }

    public void setSsoCode(String ssoCode) {
        this.ssoCode = ssoCode;
    }

}
