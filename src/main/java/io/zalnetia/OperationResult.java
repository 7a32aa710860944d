/*
 * Outcome of a volume operation. The operation type is fixed at construction, while warnings and
 * volume id are optional. They are set through chained with-methods that mutate and return the
 * same object, and they read as null until set.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;

import java.util.List;

public class OperationResult {
    private final App2FAOperationEnum operationType;
    private List<String> warnings;
    private String volumeId;

    public OperationResult(App2FAOperationEnum operationType) {
        this.operationType = operationType;
    }

    public OperationResult withWarnings(List<String> warnings) {
        this.warnings = warnings;
        return this;
    }

    public OperationResult withVolumeId(String volumeId) {
        this.volumeId = volumeId;
        return this;
    }

    public App2FAOperationEnum getOperationType() {
        return operationType;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public String getVolumeId() {
        return volumeId;
    }
}
