/*
 * Reports messages, start, numeric progress and finish of a task, and whether it was cancelled.
 */
package io.zalnetia;

import java.io.IOException;

public interface ProgressReporter {

    void reportMessage(String operationType, String message);

    void start() throws IOException;

    void setProgress(double value) throws IOException;

    void finish() throws IOException;

    boolean isCancelled();

}
