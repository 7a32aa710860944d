package io.zalnetia.objectStorage.credentials;

/**
 * Adds no fields. It exists so that "google" maps to a concrete subclass.
 */
public class GoogleCredentials extends CloudCredentials {

}
