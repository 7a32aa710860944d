/*
 * Provides file-driven test hooks that act only in dev mode; elsewhere each public method returns
 * at once or yields an empty list. register stores a named runnable and starts one daemon poller,
 * which every second runs each hook whose trigger file exists in the temp directory. The other
 * methods let a hook read its trigger lines, delete the trigger and publish results.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.ZalnetiaEnv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TestHooks {

  private static final String HOOK_PREFIX = "acme-hook-";
  private static final String TRIGGER_SUFFIX = ".trigger";
  private static final String RESULT_SUFFIX = ".result";
  private static final char BOM = '\ufeff';
  private static final long POLL_INTERVAL_MS = 1_000;

  /**
   * Concurrent so register can add while the poller iterates; registering a name again replaces
   * its hook.
   */
  private static final Map<String, Runnable> hooks = new ConcurrentHashMap<>();
  private static Thread poller;

  private TestHooks() {}

  public static void register(String name, Runnable hook) {
    if (!ZalnetiaEnv.DEV_MODE.asBool()) {
      return;
    }
    // A hook runs again on every poll while its trigger file exists, so it must clear the trigger
    // itself on success.
    hooks.put(name, hook);
    startPoller();
  }

  public static List<String> readTriggerLines(String name) {
    if (!ZalnetiaEnv.DEV_MODE.asBool()) {
      return List.of();
    }
    var trigger = triggerPath(name, TRIGGER_SUFFIX);
    if (!Files.exists(trigger)) {
      return List.of();
    }
    try {
      // Strips a leading BOM from any line, then surrounding whitespace, and drops blank and '#'
      // lines, so a BOM followed by "  go " yields "go".
      return Files.readAllLines(trigger, StandardCharsets.UTF_8).stream()
          .map(line -> !line.isEmpty() && line.charAt(0) == BOM ? line.substring(1) : line)
          .map(String::strip)
          .filter(line -> !line.isEmpty() && !line.startsWith("#"))
          .toList();
    } catch (IOException e) {
      Loggers.systemLogger.warn("[TEST-HOOK] {}: cannot read trigger file {}", name, trigger, e);
      return List.of();
    }
  }

  public static void clearTrigger(String name) {
    if (!ZalnetiaEnv.DEV_MODE.asBool()) {
      return;
    }
    var trigger = triggerPath(name, TRIGGER_SUFFIX);
    try {
      Files.deleteIfExists(trigger);
    } catch (IOException e) {
      Loggers.systemLogger.warn("[TEST-HOOK] {}: cannot delete trigger file {}", name, trigger, e);
    }
  }

  public static void writeResult(String name, List<String> lines) {
    if (!ZalnetiaEnv.DEV_MODE.asBool()) {
      return;
    }
    var result = triggerPath(name, RESULT_SUFFIX);
    var tmp = result.resolveSibling(result.getFileName() + ".tmp");
    try {
      Files.write(tmp, lines, StandardCharsets.UTF_8);
      // Writing a sibling .tmp file and moving it atomically means a reader never sees a
      // half-written result.
      Files.move(tmp, result, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      Loggers.systemLogger.warn("[TEST-HOOK] {}: cannot write result file {}", name, result, e);
    }
  }

  public static void halt(String name, String cause) {
    if (!ZalnetiaEnv.DEV_MODE.asBool()) {
      return;
    }
    Loggers.systemLogger.warn("[TEST-HOOK] {}: halting on '{}'", name, cause);
    // halt skips shutdown hooks and ends the process with status 1.
    Runtime.getRuntime().halt(1);
  }

  private static synchronized void startPoller() {
    if (poller != null) {
      return;
    }
    poller = new Thread(TestHooks::pollLoop, "TestHooks-poller");
    poller.setDaemon(true);
    poller.start();
  }

  private static void pollLoop() {
    while (true) {
      try {
        Thread.sleep(POLL_INTERVAL_MS);
      } catch (InterruptedException e) {
        // Interruption during the sleep ends the poller thread.
        return;
      }
      for (var hook : hooks.entrySet()) {
        if (!Files.exists(triggerPath(hook.getKey(), TRIGGER_SUFFIX))) {
          continue;
        }
        try {
          hook.getValue().run();
        } catch (Throwable e) {
          Loggers.systemLogger.warn("[TEST-HOOK] {}: failed, dropping its trigger", hook.getKey(), e);
          // A failing hook loses its trigger so it does not fail again every second.
          clearTrigger(hook.getKey());
        }
      }
    }
  }

  private static Path triggerPath(String name, String suffix) {
    // Name "sync" on backend port 8080 gives acme-hook-sync-8080.trigger in java.io.tmpdir.
    return Path.of(System.getProperty("java.io.tmpdir"))
        .resolve(HOOK_PREFIX + name + "-" + PortConfig.getBackendPort() + suffix);
  }
}
