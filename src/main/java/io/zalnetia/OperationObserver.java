/*
 * Receives an operation's start, typed messages, and its end or abort.
 */
package io.zalnetia;

public interface OperationObserver {

  void begin();

  void onEvent(String type, String message);

  void end();

  void abort();
}
