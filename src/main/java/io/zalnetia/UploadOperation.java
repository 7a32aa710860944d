package io.zalnetia;

/**
 * An upload a cloud driver has prepared: run performs it, cancel aborts it. The driver fills in
 * doRun and doCancel.
 */
public abstract class UploadOperation extends AbortableTask {
}
