/*
 * Callback that tests a PutVersion and may throw any exception.
 */
package io.zalnetia.core.dataPlane.s3.async;

public interface Condition2 {

    boolean call(PutVersion version) throws Exception;
}
