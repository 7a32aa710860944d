/*
 * Callback that receives the file id and event type from each dispatch.
 */
package io.zalnetia.core.storageService.events;

@FunctionalInterface
public interface FileEventListener {
    void onEvent(long fileId, FileEventType eventType);
}
