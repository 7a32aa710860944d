/*
 * Base for storage operations that run through a shared StorageOperation context against a primary
 * connection and an optional secondary one. The final execute method fixes the call order:
 * schedule a retry, build the message through the subclass's createMessage, send it with this
 * operation's weight, then release if cancelled. Subclasses supply createMessage and retry. They
 * call recordAnalytics to report an attempt both to the context and to the AnalyticsReporter.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.CredentialsStorageConfig;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.messages.StorageResponse;

import java.time.Duration;
import java.util.Objects;

public abstract class BaseOperation implements Operation {

  protected final StorageOperation context;
  protected final LockManager primaryConnection;
  protected final LockManager secondaryConnection;
  protected final int executionIndex;
  protected final int weight;

  public BaseOperation(
      StorageOperation context,
      LockManager primaryConnection,
      LockManager secondaryConnection,
      int executionIndex,
      int weight) {
    this.context = Objects.requireNonNull(context);
    this.primaryConnection = Objects.requireNonNull(primaryConnection);
    // The secondary connection is optional and may be null, unlike the context and the primary
    // connection.
    this.secondaryConnection = secondaryConnection;
    this.executionIndex = executionIndex;
    this.weight = weight;
  }

  @Override
  public final boolean isNull() {
    return false;
  }

  @Override
  public final DataUnit getDataUnit() {
    return context.getSettings();
  }

  @Override
  public final LockManager getPrimaryConnection() {
    return primaryConnection;
  }

  @Override
  public final LockManager getSecondaryConnection() {
    return secondaryConnection;
  }

  @Override
  public final void execute(final AnalyticsReporter reporter) throws InterruptedException {
    // This runs before the message is built, so if createMessage or executeOn throws,
    // scheduleRetry has already been called and releaseIfCancelled is skipped.
    context.scheduleRetry(weight, executionIndex);
    final var message = createMessage(context.getSettings(), reporter);
    context.executeOn(message, weight);
    context.releaseIfCancelled();
  }

  /** {@inheritDoc} */
  @Override
  public int getExecutionIndex() {
    return executionIndex;
  }

  protected abstract StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter reporter);

  protected final void recordAnalytics(
      final AnalyticsReporter reporter,
      final LockManager con,
      final String operationName,
      final String objectId,
      final int statusCode,
      final Duration duration,
      final String state,
      final String errorMessage) {
    // The connection's cloud status is matched as the driver id and the execution index as the
    // priority. findZone returns null when nothing matches, so a zone must exist for this pair.
    final var config =
        context.getSettings().findZone(con.getCloudStatus(), executionIndex);
    // Success is a case-insensitive match on "OK": "ok" counts as success, and any other state,
    // including null, counts as failure.
    context.reportAttempt(duration, "OK".equalsIgnoreCase(state), executionIndex, config.isReadOnly(), statusCode);
    String accountName = null, storageClass = null;
    // storageClass stays null for configs without credentials (on-prem nodes have none).
    if (config instanceof CredentialsStorageConfig withCredentials && withCredentials.getCredentials() != null) {
      accountName = ((CredentialsStorageConfig) config).getCredentials().getAccountName();
      storageClass = ((CredentialsStorageConfig) config).getCredentials().getStorageClass().toString();
    }
    // fall back to the default account name
    if (accountName == null || accountName.isEmpty()) {
      accountName = "default";
    }
    reporter.recordRequest(
        con.getCloudStatus(),
        accountName,
        config.getId(),
        storageClass,
        operationName,
        objectId,
        statusCode,
        duration,
        state,
        errorMessage);
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", this.getClass().getSimpleName(), getDataUnit());
  }
}
