/*
 * Deprecated Thread subclass that declares no members of its own.
 */
package io.zalnetia;

@Deprecated
public class LegacyWorkerThread extends Thread {
}
