/*
 * Routes file events to listeners registered per file id; subscribe, unsubscribe and dispatch all
 * serialize on one private lock, and listeners run while that lock is held.
 */
package io.zalnetia.core.storageService.events;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

public class FileEventDispatcher {
    /**
     * Keys and values keep insertion order, and a listener subscribed twice to one file is stored
     * once.
     */
    private final Multimap<Long, FileEventListener> listeners =
            MultimapBuilder.linkedHashKeys().linkedHashSetValues().build();
    private final Object lock = new Object();

    public void subscribe(long fileId, FileEventListener listener) {
        synchronized (lock) {
            listeners.put(fileId, listener);
        }
    }

    public void unsubscribe(long fileId, FileEventListener listener) {
        synchronized (lock) {
            listeners.remove(fileId, listener);
        }
    }

    public void dispatch(long fileId, FileEventType eventType) {
        synchronized (lock) {
            listeners.get(fileId).forEach(l -> l.onEvent(fileId, eventType));
        }
    }
}
