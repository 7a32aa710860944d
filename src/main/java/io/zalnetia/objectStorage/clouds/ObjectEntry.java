package io.zalnetia.objectStorage.clouds;

/**
 * One listed object: its name and last-modified time in epoch milliseconds.
 */
public record ObjectEntry(String name, long lastModified) {

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }
}
