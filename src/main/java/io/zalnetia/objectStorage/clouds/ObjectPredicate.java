/*
 * Functional test on an object's name, size and storage class.
 */
package io.zalnetia.objectStorage.clouds;

@FunctionalInterface
public interface ObjectPredicate {
    boolean apply(String objectName, long size, String storageClass);
}
