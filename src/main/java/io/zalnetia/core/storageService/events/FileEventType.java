/*
 * Event kinds passed to file event listeners: an upload finished or failed.
 */
package io.zalnetia.core.storageService.events;

public enum FileEventType {
    UPLOAD_FINISHED,
    UPLOAD_ERROR
}
