package io.zalnetia.objectStorage.clouds;

/**
 * A listing: the server's clock at listing time (epoch milliseconds) and the objects found.
 */
public record ObjectDetails(long timestamp, ObjectEntry[] entries) {

    public ObjectEntry[] getObjects() {
        return entries;
    }
}
