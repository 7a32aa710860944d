/*
 * A Vert.x data object for a two-factor step. It carries an operation id, an OTP code and a flag
 * marking the code as a recovery code, and converts to and from JsonObject through
 * OtpRequestConverter.
 */
package io.zalnetia;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class TwoFactorOperation {
    private int operationId;
    private String otpCode;
    private boolean recoveryCode;

    public TwoFactorOperation(int operationId, String otpCode, boolean recoveryCode) {
        this.operationId = operationId;
        this.otpCode = otpCode;
        this.recoveryCode = recoveryCode;
    }

    /**
     * Keys missing from the JSON, or of the wrong type, leave the defaults: 0, a null code, and
     * false for recoveryCode.
     */
    public TwoFactorOperation(JsonObject jsonObject) {
        OtpRequestConverter.fromJson(jsonObject, this);
    }

    /**
     * Builds a new JsonObject each call. The otpCode key is left out when the code is null, while
     * the id and the recovery flag are always present.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        OtpRequestConverter.toJson(this, jsonObject);
        return jsonObject;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public void setOtpCode(String otpCode) {
        this.otpCode = otpCode;
    }

    public boolean isRecoveryCode() {
        return recoveryCode;
    }

    public void setRecoveryCode(boolean recoveryCode) {
        this.recoveryCode = recoveryCode;
    }

}
