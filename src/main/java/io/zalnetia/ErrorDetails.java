/*
 * A Vert.x data object holding an operation id and a method name. It converts to and from
 * JsonObject through MethodRequestConverter.
 */
package io.zalnetia;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ErrorDetails {
    private int operationId;
    private String method;

    public ErrorDetails(int operationId, String method) {
        this.operationId = operationId;
        this.method = method;
    }

    /**
     * JSON keys that are missing or of the wrong type leave the field at its default: 0 for
     * operationId, null for method.
     */
    public ErrorDetails(JsonObject jsonObject) {
        MethodRequestConverter.fromJson(jsonObject, this);
    }

    /**
     * Builds a new JsonObject on each call; method is left out when null.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        MethodRequestConverter.toJson(this, jsonObject);
        return jsonObject;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

}
