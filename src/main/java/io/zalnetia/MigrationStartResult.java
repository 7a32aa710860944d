/*
 * Outcome of a migration request: started, invalid level, same level or already running.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;

public final class MigrationStartResult {
  private final boolean started;
  private final boolean invalidLevel;
  private final boolean sameLevel;
  private final boolean alreadyRunning;

  public static MigrationStartResult started() {
    return new MigrationStartResult(true, false, false, false);
  }
  public static MigrationStartResult invalidLevel() {
    return new MigrationStartResult(false, true, false, false);
  }
  public static MigrationStartResult sameLevel() {
    return new MigrationStartResult(false, false, true, false);
  }
  public static MigrationStartResult alreadyRunning() {
    return new MigrationStartResult(false, false, false, true);
  }


  /**
   * Each factory sets exactly one flag; the public constructor accepts any combination.
   */
  public MigrationStartResult(boolean started, boolean invalidLevel, boolean sameLevel, boolean alreadyRunning) {
    this.started = started;
    this.invalidLevel = invalidLevel;
    this.sameLevel = sameLevel;
    this.alreadyRunning = alreadyRunning;
  }

  public boolean isStarted() {
    return this.started;
  }

  /**
   * Maps the refusal reason to its user error. A started result returns normally, and so does a
   * non-started one with none of the reason flags set.
   */
  public void throwIfNotStarted() throws UserError {
    if (!started) {
      if (invalidLevel) {
        throw new CacheFolderMigrationInvalidParametersException();
      } else if (sameLevel) {
        throw new CacheFolderMigrationSameParametersException();
      } else if (alreadyRunning) {
        throw new CacheFolderMigrationAlreadyRunningException();
      }
    }
  }
}
