/*
 * Serves the jobs and job-sources API from a single shared session. Each endpoint first runs
 * checkAvailable, resolves the job or source by id where it needs one, hands the work to
 * FileSyncJobHandler or to the session, and then completes the handler with JSON or an empty 204.
 * Errors are thrown from the method and never passed to the handler as a failed future. A
 * FileSyncException from create, update, verify or source work is rethrown as a 400 that carries
 * its formatted message. The report listing turns its query strings into a JobReportFilter through
 * the private parse helpers at the end of the class.
 */
package io.zalnetia;

import io.zalnetia.backend.service.JobsApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.FeJobRunFeedback;
import io.zalnetia.common.model.FeJobRunType;
import io.zalnetia.common.model.FeMessage;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.common.model.CreateJobSourceRequest;
import io.zalnetia.common.model.CreateJobS3SourceRequest;
import io.zalnetia.common.model.CreateJobSmbSourceRequest;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.core.fileSyncTool.FileSyncUtils;
import io.zalnetia.core.fileSyncTool.JobReportFilter;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.validation.RequestParameter;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JobsApiImpl implements JobsApi {
  /**
   * The only state; every availability check, lookup and handler call reads it, and nothing here
   * guards concurrent use.
   */
  private final ZalnetiaSession session;

  public JobsApiImpl(final ZalnetiaSession session) {
    this.session = session;
  }

  @Override
  public void createJob(
      final SyncJob jobConfig,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    // Runs before the handler call, so on an unavailable session the request fails with the
    // session's error and no job is created.
    checkAvailable();
    try {
      // The JSON is built inside the try, so a FileSyncException thrown while creating the job is
      // caught before the handler is ever called.
      handler.handle(
          Future.succeededFuture(
              ServiceResponse.completedWithJson(
                  FileSyncJobHandler.createJob(session, jobConfig).toJson())));
    } catch (final FileSyncException e) {
      // Only FileSyncException is turned into a 400 carrying its message. Any other exception from
      // the handler propagates unchanged.
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  @Override
  public void getJobById(
      final String jobId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    // No null check follows, so an unknown id is handled entirely inside getJobOrThrow.
    final JobConfig job = JobMapper.getJobOrThrow(session, jobId);
    handler.handle(
        Future.succeededFuture(
            ServiceResponse.completedWithJson(JobMapper.toFeJobDetail(session, job).toJson())));
  }

  @Override
  public void getJobReportById(
      final String reportId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    // The report id is looked up as a sync job name; null means no match and becomes a 404 naming
    // the requested id.
    final JobReport jobReport = session.findSyncJobByName(reportId);
    if (jobReport == null) {
      throw ApiError.newSimpleException(404, "Job report not found with ID '%s'", reportId);
    }
    handler.handle(
        Future.succeededFuture(
            ServiceResponse.completedWithJson(
                JobMapper.toFeJobRunRef(jobReport, session).toJson())));
  }

  @Override
  public void listJobs(
      final ServiceRequest context, final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    // Filled in the order listSyncJobs returns; with no jobs the response is an empty JSON array.
    final JsonArray arr = new JsonArray();
    for (final JobConfig job : session.listSyncJobs()) {
      arr.add(JobMapper.toFeJob(session, job).toJson());
    }
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(arr)));
  }

  @Override
  public void listJobReports(
      final String jobId,
      final String jobName,
      final String jobRunTypes,
      final String notBefore,
      final String notAfter,
      final String jobPhase,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();

    // Each absent parameter leaves its filter field empty: a null or blank run type list gives an
    // empty set, while a null date or phase gives null. A malformed date or an unknown phase
    // throws a 400 here, before the session is queried.
    final JobReportFilter jobReportFilter =
        JobReportFilter.builder()
            .jobId(jobId)
            .jobName(jobName)
            .jobRunTypes(parseProgressTypes(jobRunTypes))
            .notBefore(parseInstant(notBefore))
            .notAfter(parseInstant(notAfter))
            .jobPhase(JobMapper.toJobPhase(parseFeedback(jobPhase)))
            .build();

    final JsonArray arr = new JsonArray();
    // Each matching report is serialized with the same mapper as the single-report endpoint, so
    // both endpoints return the same shape.
    for (final JobReport jobReport : session.listSyncJobsByFilter(jobReportFilter)) {
      arr.add(JobMapper.toFeJobRunRef(jobReport, session).toJson());
    }
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(arr)));
  }

  @Override
  public void startJob(
      final String jobId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    final JobConfig job = JobMapper.getJobOrThrow(session, jobId);
    // Active sync jobs take a separate start path; either way the caller gets the same 204 with no
    // body.
    if (FileSyncUtils.isActiveSyncJob(job)) {
      FileSyncJobHandler.startActiveSync(session, job);
    } else {
      FileSyncJobHandler.startJob(session, job);
    }
    // Sent only after the start call returns; if it throws, the handler is never called and the
    // exception leaves this method.
    handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void startReconciliation(
      final String jobId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    // Resolved first, so an unknown id fails before any reconciliation is started.
    final JobConfig job = JobMapper.getJobOrThrow(session, jobId);
    FileSyncJobHandler.startReconciliation(session, job);
    handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void stopJob(
      final String jobId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    final JobConfig job = JobMapper.getJobOrThrow(session, jobId);
    FileSyncJobHandler.stopJob(session, job);
    handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void stopReconciliation(
      final String jobId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    final JobConfig job = JobMapper.getJobOrThrow(session, jobId);
    FileSyncJobHandler.stopReconciliation(session, job);
    handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void updateJob(
      final String jobId,
      final SyncJob jobConfig,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    try {
      handler.handle(
          Future.succeededFuture(
              ServiceResponse.completedWithJson(
                  FileSyncJobHandler.updateJob(session, jobId, jobConfig).toJson())));
    } catch (final FileSyncException e) {
      // Same mapping as in createJob: only FileSyncException becomes a 400; any other exception
      // passes through unchanged.
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  @Override
  public void verifyJob(
      final String jobId,
      final SyncJob syncJob,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    try {
      // Each message is serialized on its own into a JSON array; an empty list gives an empty
      // array.
      final List<FeMessage> messages = FileSyncJobHandler.verifyJob(session, jobId, syncJob);
      final JsonArray jsonMessages = new JsonArray();
      messages.forEach(m -> jsonMessages.add(m.toJson()));
      handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(jsonMessages)));
    } catch (final FileSyncException e) {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  @Override
  public void deleteJob(
      final String jobId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    // The job is resolved before deleting, so an unknown id fails without any delete call; this
    // endpoint catches no FileSyncException.
    final JobConfig job = JobMapper.getJobOrThrow(session, jobId);
    FileSyncJobHandler.deleteJob(session, job);
    handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  /**
   * ============ Sources API ==============
   */

  @Override
  public void listJobSources(
      final ServiceRequest context, final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    final JsonArray arr = new JsonArray();
    for (final JobSource source : session.listSyncSources()) {
      // Same flow as listJobs: one JSON element per source from the session, or an empty array
      // when there are none.
      arr.add(JobMapper.toFeSource(session, source).toJson());
    }
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(arr)));
  }

  @Override
  public void getJobSourceById(
      final String sourceId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();
    final JobSource source = JobMapper.findSourceOrThrow(session, sourceId);
    handler.handle(
        Future.succeededFuture(
            ServiceResponse.completedWithJson(
                JobMapper.toFeSource(session, source).toJson())));
  }

  @Override
  public void createJobSource(
      final RequestParameter body,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {

    // A pattern switch statement must be exhaustive, so these two cases cover every subtype
    // fromJson can return. The body is parsed before any availability check, and each branch then
    // runs checkAvailable itself.
    switch (CreateJobSourceRequest.fromJson(body.getJsonObject())) {
      case final CreateJobS3SourceRequest source -> createS3JobSource(source, context, handler);
      case final CreateJobSmbSourceRequest source -> createSmbJobSource(source, context, handler);
    }
  }

  private void createSmbJobSource(final CreateJobSmbSourceRequest source,
                                  final ServiceRequest context,
                                  final Handler<AsyncResult<ServiceResponse>> handler) {

    // The check sits in each branch because the dispatching method parses the body without running
    // it.
    checkAvailable();

    try {
      handler.handle(
          Future.succeededFuture(
              ServiceResponse.completedWithJson(
                  FileSyncJobHandler.createSmbSource(session, source).toJson())));
    } catch (final FileSyncException e) {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  private void createS3JobSource(final CreateJobS3SourceRequest source,
                                 final ServiceRequest context,
                                 final Handler<AsyncResult<ServiceResponse>> handler) {

    // Same as the SMB branch: the availability check comes before FileSyncJobHandler touches the
    // session.
    checkAvailable();

    try {
      handler.handle(
          Future.succeededFuture(
              ServiceResponse.completedWithJson(
                  FileSyncJobHandler.createS3Source(session, source).toJson())));
    } catch (final FileSyncException e) {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  @Override
  public void updateJobSource(
      final String sourceId,
      final RequestParameter body,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();

    // The existing source is resolved first, so an unknown id fails before the edit. The raw body
    // and the current source are both passed to editSource.
    final JobSource source = JobMapper.findSourceOrThrow(session, sourceId);

    try {
      handler.handle(
          Future.succeededFuture(
              ServiceResponse.completedWithJson(
                  FileSyncJobHandler.editSource(session, sourceId, body, source).toJson())));
    } catch (final FileSyncException e) {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  @Override
  public void deleteJobSource(
      final String sourceId,
      final ServiceRequest context,
      final Handler<AsyncResult<ServiceResponse>> handler) {
    checkAvailable();

    // Resolved outside the try, so an unknown id does not become a 400 with a FileSyncException
    // message.
    final JobSource source = JobMapper.findSourceOrThrow(session, sourceId);

    try {
      FileSyncJobHandler.deleteSource(session, source);
      // Sent only if deleteSource returns normally.
      handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
    } catch (final FileSyncException e) {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  /**
   * Only the whole string is trimmed, so the parts keep their inner spaces: "x, y" splits into "x"
   * and " y". A part for which fromValue returns null is dropped rather than rejected. Duplicates
   * collapse into one entry of the unmodifiable set.
   */
  private static Set<JobProgress.Type> parseProgressTypes(String jobRunTypes) {
    if (jobRunTypes == null || jobRunTypes.isBlank()) {
      return Set.of();
    }
    return Stream.of(jobRunTypes.trim().split(","))
        .map(FeJobRunType::fromValue)
        .filter(Objects::nonNull)
        .map(JobMapper::toProgressType)
        .collect(Collectors.toUnmodifiableSet());
  }

  private static Instant parseInstant(final String instant) {
    try {
      // Null means the bound is unset. Any text Instant.parse rejects becomes a 400 that echoes
      // the raw value.
      return instant == null ? null : Instant.parse(instant);
    } catch (final DateTimeParseException e) {
      throw ApiError.newSimpleException(400, "Bad value '%s'", instant);
    }
  }

  /**
   * Unlike the run types, an unknown phase is not skipped: a null result from fromValue becomes a
   * 400, and only a null input means no phase filter.
   */
  private static FeJobRunFeedback parseFeedback(final String feedback) {
    if (feedback == null)
      return null;

    final var fb = FeJobRunFeedback.fromValue(feedback);

    if (fb == null)
      throw ApiError.newSimpleException(400, "Bad value '%s'", feedback);

    return fb;
  }

  /**
   * The checks run in a fixed order, and the first failure decides the error. For example, a
   * session in diagnostics mode reports a migration in progress even if it is not logged in.
   */
  private void checkAvailable() {
    if (session.isDiagnosticsEnabled()) {
      throw ApiError.migrationInProgress();
    }

    if (!session.isLoggedIn()) {
      throw ApiError.notLoggedIn();
    }

    if (session.isLocked()) {
      throw ApiError.sessionLocked();
    }

    // A logged-in, unlocked session is still refused until sync is active.
    if (!session.isSyncActive()) {
      throw ApiError.newSimpleException(
          400,
          "Data synchronizer not available. Please wait\nuntil your volumes are mounted.");
    }
  }
}
