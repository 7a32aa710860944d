/*
 * Carries the data for a one-time-password setup step: an email, a nonce, an OTP code, a secret
 * and a flag saying whether the code is a recovery code. JSON conversion in both directions is
 * delegated to OtpSetupConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class OtpSetup {
    private String email;
    private String nonce;
    private String otpCode;
    private String secret;
    private boolean recoveryCode;

    public boolean isRecoveryCode() {
        return recoveryCode;
    }

    public void setRecoveryCode(boolean recoveryCode) {
        this.recoveryCode = recoveryCode;
    }

    public OtpSetup(String email, String nonce, String otpCode, String secret, boolean recoveryCode) {
        this.email = email;
        this.nonce = nonce;
        this.otpCode = otpCode;
        this.secret = secret;
        this.recoveryCode = recoveryCode;
    }

    /**
     * Fields whose keys are missing or hold a value of the wrong type stay null, and recoveryCode
     * stays false.
     */
    public OtpSetup(JsonObject jsonObject) {
        OtpSetupConverter.readEntries(jsonObject, this);
    }

    /**
     * recoveryCode is always present in the output, while the string fields appear only when they
     * are non-null.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        OtpSetupConverter.writeJson(this, jsonObject);
        return jsonObject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public void setOtpCode(String otpCode) {
        this.otpCode = otpCode;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }


}
