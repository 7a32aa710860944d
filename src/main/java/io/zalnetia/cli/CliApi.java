package io.zalnetia.cli;

import io.zalnetia.ApiException;
import io.zalnetia.TwoFactorOperation;
import io.zalnetia.ErrorDetails;
import io.zalnetia.common.model.ClientSource;
import io.zalnetia.common.model.BooleanFlag;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.ExpiringIdentity;
import io.zalnetia.common.model.FeJobRunFeedback;
import io.zalnetia.common.model.FeOnPremNodeProtocol;
import io.zalnetia.common.model.Job;
import io.zalnetia.common.model.JobStatus;
import io.zalnetia.common.model.OnPremNodeConfig;
import io.zalnetia.common.model.SystemSettings;
import io.zalnetia.common.model.ThrottlingConfig;
import io.zalnetia.common.model.UserAccount;
import io.zalnetia.common.model.cache.FeCache;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfig;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettings;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.model.location.FeJobSourceType;
import io.zalnetia.common.model.location.LocalJobSource;
import io.zalnetia.common.model.location.S3JobSource;
import io.zalnetia.common.model.location.SmbJobSource;
import io.zalnetia.common.model.object.FeObject;
import io.zalnetia.common.model.object.ObjectIdValue;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPage;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.common.model.privateNode.FePrivateNode;
import io.zalnetia.common.model.privateNode.S3PrivateNode;
import io.zalnetia.common.model.privateNode.SmbPrivateNode;
import io.zalnetia.common.model.TimestampedValue;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.model.userActions.progress.CleanCacheProgress;
import io.zalnetia.common.model.userActions.progress.DeleteAllTrashVersionsProgress;
import io.zalnetia.common.model.userActions.progress.DeleteObjectProgress;
import io.zalnetia.common.model.userActions.progress.DeleteTrashProgress;
import io.zalnetia.common.model.userActions.progress.DownloadObjectProgress;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.ProgressKey;
import io.zalnetia.common.model.userActions.progress.ProgressTypeSet;
import io.zalnetia.common.model.userActions.progress.RehydrateObjectProgress;
import io.zalnetia.common.model.userActions.progress.RollbackVolumeProgress;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static helpers that query the node's API through a {@link CLIClient}.
 */
public class CliApi
{

  /**
   * Returns null only when the node answers 401, meaning no user is logged in. Any other API error
   * is rethrown to the caller.
   */
  public static UserAccount getCurrentUser(CLIClient client)
  {
    try
    {
      // The callback cannot assign a local variable, so the parsed value goes through an
      // AtomicReference. It is read right after sendRequest returns, so this relies on the
      // callback having run by then; if it never ran, null is returned.
      AtomicReference<UserAccount> result = new AtomicReference<>();
      client.sendRequest("/api/me", (List) null, data -> result.set(new UserAccount(data.toJsonObject())));
      return result.get();
    }
    catch (ApiException e)
    {
      if (e.getStatusCode() == 401)
      {
        return null;
      }
      throw e;
    }
  }

  /**
   * Returns true if there is a Login in progress.
   *
   * Parses the response of /api/me, and returns true if the Exception returned contains the code LOGIN_IN_PROGRESS. If
   * the user is not logged in, it returns false.
   *
   * @return true if there is a Login in progress.
   */
  public static boolean isLoginInProgress(CLIClient client)
  {

    try
    {
      // The body is ignored. A successful answer means a user is already logged in, so no login
      // can be in progress.
      client.sendRequest("/api/me", (List) null, data -> {});
      return false;
    }
    catch (ApiException e)
    {
      if (e.getStatusCode() == 401)
      {
        // Only a 401 carrying LOGIN_IN_PROGRESS counts. A 401 with any other code, such as plain
        // not-logged-in, gives false; non-401 errors are rethrown.
        return ErrorCode.fromValue(e.getErrorCode()) == ErrorCode.LOGIN_IN_PROGRESS;
      }
      throw e;
    }
  }

  /**
   * List the other known peers.
   *
   * @param client The client to use.
   *
   * @return A list of {@link ClientSource} objects.
   */
  public static List<ClientSource> listPeers(CLIClient client)
  {
    List<ClientSource> sources = new LinkedList<>();
    client.sendRequest("/api/peers", (List) null,
        data -> data.toJsonArray().stream().map(obj -> new ClientSource((JsonObject) obj)).forEach(sources::add));
    return sources;
  }

  public static OnPremNodeConfig getAppVersion(CLIClient client)
  {
    try
    {
      AtomicReference<OnPremNodeConfig> result = new AtomicReference<>();
      client.sendRequest("/api/app-version", (List) null, data -> result.set(new OnPremNodeConfig(data.toJsonObject())));
      return result.get();
    }
    catch (ApiException ignored)
    {
      return null;
    }
  }

  public static List<Volume> listVolumes(CLIClient client)
  {
    List<Volume> volumes = new LinkedList<>();
    client.sendRequest("/api/volumes", (List) null,
        data -> data.toJsonArray().stream().map(obj -> new Volume((JsonObject) obj)).forEach(volumes::add));
    return volumes;
  }

  /**
   * Find a Volume overview by its name.
   *
   * Returns null if the volume is not found.
   *
   * @param client     The client to use.
   * @param volumeName The volume name.
   *
   * @return The {@link Volume}.
   */
  public static Volume findVolume(CLIClient client, String volumeName)
  {
    // Each call fetches the full list again. If several volumes share the name, findAny may return
    // any one of them.
    return listVolumes(client).stream().filter(volume -> volume.getName().equals(volumeName)).findAny().orElse(null);
  }

  public static List<FeCache> listCaches(CLIClient client)
  {
    List<FeCache> caches = new LinkedList<>();
    client.sendRequest("/api/caches", (List) null,
        data -> data.toJsonArray().stream().map(obj -> new FeCache((JsonObject) obj)).forEach(caches::add));
    return caches;
  }

  /**
   * Find a Cache overview by its location name.
   *
   * Returns null if the cache is not found.
   *
   * @param locationName The location name.
   *
   * @return The {@link FeCache}.
   */
  public static FeCache findCache(CLIClient client, String locationName)
  {
    return listCaches(client).stream().filter(cache -> cache.getLocationName().equals(locationName)).findAny()
                             .orElse(null);
  }

  public static List<ExpiringIdentity> listCertificates(CLIClient client)
  {
    List<ExpiringIdentity> certs = new LinkedList<>();
    client.sendRequest("/api/certificates", (List) null,
        data -> data.toJsonArray().stream().map(obj -> new ExpiringIdentity((JsonObject) obj)).forEach(certs::add));
    return certs;
  }

  /**
   * Finds the given certificate id. Returns null in case identity was not found.
   *
   * @param client The CLI client.
   * @param id     The certificate id to find.
   *
   * @return the certificate or null.
   */
  public static ExpiringIdentity findCertificate(CLIClient client, String id)
  {
    // The given id is matched against the identity's name.
    return listCertificates(client).stream().filter(cert -> cert.getName().equals(id)).findAny().orElse(null);
  }

  public static StoredObject getLiveObjectInfo(CLIClient client, String objectId)
  {
    ObjectIdValue msg = new ObjectIdValue(objectId);
    AtomicReference<StoredObject> response = new AtomicReference<>();
    client.sendMessage("/api/live-objects/get-info", msg.toJson(),
        data -> response.set(new StoredObject(data.toJsonObject())));
    return response.get();
  }

  /**
   * List the jobs.
   */
  public static List<JobStatus> listJobs(CLIClient client)
  {
    List<JobStatus> jobs = new LinkedList<>();
    client.sendRequest("/api/jobs", (List) null,
        data -> data.toJsonArray().stream().map(obj -> new JobStatus((JsonObject) obj)).forEach(jobs::add));
    return jobs;
  }

  /**
   * Find a specific job by its name.
   *
   * Returns null if the job is not found.
   *
   * @param jobName The job name.
   *
   * @return The {@link JobStatus}.
   */
  public static JobStatus findJob(CLIClient client, String jobName)
  {
    return listJobs(client).stream().filter(job -> job.getName().equals(jobName)).findAny().orElse(null);
  }

  /**
   * Retrieve the run information for a specific job report.
   *
   * @param jobReportId The job report id.
   *
   * @return The {@link Job}.
   */
  public static Job getJobReport(CLIClient client, String jobReportId)
  {
    AtomicReference<Job> result = new AtomicReference<>();

    client.sendRequest("/api/job-reports/" + jobReportId, (List) null,
        data -> result.set(new Job(data.toJsonObject())));

    return result.get();
  }

  public static List<Job> listJobReports(CLIClient client, String jobName, Instant notBefore, Instant notAfter,
      FeJobRunFeedback runFeedback)
  {
    List<Job> result = new ArrayList<>();

    // When every filter is null the filter list is empty and the listing is unfiltered.
    client.sendRequest("/api/job-reports", buildJobReportFilters(jobName, notBefore, notAfter, runFeedback),
        data -> data.toJsonArray().stream().map(obj -> new Job((JsonObject) obj)).forEach(result::add));
    return result;
  }

  /**
   * Builds the query parameters for the job reports listing, skipping null filters.
   */
  public static List<ZalnetiaPair<String, String>> buildJobReportFilters(String jobName, Instant notBefore,
      Instant notAfter, FeJobRunFeedback runFeedback)
  {
    // Parameters are added in a fixed order and null filters are left out entirely. Instants use
    // Instant.toString(), the ISO-8601 UTC form ending in "Z".
    List<ZalnetiaPair<String, String>> filters = new ArrayList<>();
    if (jobName != null)
      filters.add(new ZalnetiaPair<>("jobName", jobName));
    if (notBefore != null)
      filters.add(new ZalnetiaPair<>("notBefore", notBefore.toString()));
    if (notAfter != null)
      filters.add(new ZalnetiaPair<>("notAfter", notAfter.toString()));
    if (runFeedback != null)
      filters.add(new ZalnetiaPair<>("runFeedback", runFeedback.getValue()));
    return filters;
  }

  /**
   * Finds a job source of any type, based on its name.
   *
   * Returns null in case the job source is not found.
   *
   * @param client            The CLI client.
   * @param jobSourceFullName The job source name.
   *
   * @return the corresponding {@link FeJobSourceBase}, or null.
   */
  public static FeJobSourceBase findJobSource(CLIClient client, String jobSourceFullName)
  {
    return listJobSources(client).stream().filter(js -> js.getName().equals(jobSourceFullName)).findAny().orElse(null);
  }

  /**
   * List the Job Sources (of all types) that are registered on the target node.
   */
  public static List<FeJobSourceBase> listJobSources(CLIClient client)
  {
    List<FeJobSourceBase> jobSources = new LinkedList<>();
    client.sendRequest("/api/job-sources", (List) null, data -> data.toJsonArray().stream().map(obj -> {
      final JsonObject json = (JsonObject) obj;
      final String type = json.getString("type");
      FeJobSourceType feJobSourceType = FeJobSourceType.fromValue(type);
      // An unrecognised type aborts the whole listing rather than skipping the one entry.
      if (feJobSourceType == null)
        throw new IllegalArgumentException(type);
      // The switch expression has no default, so adding a constant to FeJobSourceType stops this
      // from compiling until a case is added.
      return switch (feJobSourceType)
      {
      case S3 -> new S3JobSource(json);
      case SMB -> new SmbJobSource(json);
      case LOCAL -> new LocalJobSource(json);
      };
    }).forEach(jobSources::add));
    return jobSources;
  }

  /**
   * Fetch the S3 Interface configuration of the node.
   */
  public static FeInterfaceConfig getS3InterfaceSettings(CLIClient client)
  {
    AtomicReference<FeInterfaceConfig> result = new AtomicReference<>();
    client.sendRequest("/api/interfaces/s3", (List) null, data -> result.set(new FeInterfaceConfig(data.toJsonObject())));
    return result.get();
  }

  /**
   * Fetch the File System Interface configuration of the node.
   */
  public static FeInterfaceSettings getFileSystemInterfaceSettings(CLIClient client)
  {
    AtomicReference<FeInterfaceSettings> result = new AtomicReference<>();
    client.sendRequest("/api/interfaces/file-system", (List) null,
        data -> result.set(new FeInterfaceSettings(data.toJsonObject())));
    return result.get();
  }

  /**
   * Fetch the Public Advanced Settings configuration of the node.
   */
  public static SystemSettings getPublicAdvancedSettings(CLIClient client)
  {
    AtomicReference<SystemSettings> result = new AtomicReference<>();
    client.sendRequest("/api/public-advanced-settings", (List) null,
        data -> result.set(new SystemSettings(data.toJsonObject())));
    return result.get();
  }

  /**
   * Fetch the Private Advanced Settings configuration of the node.
   */
  public static ThrottlingConfig getPrivateAdvancedSettings(CLIClient client)
  {
    AtomicReference<ThrottlingConfig> result = new AtomicReference<>();
    client.sendRequest("/api/private-advanced-settings", (List) null,
        data -> result.set(new ThrottlingConfig(data.toJsonObject())));
    return result.get();
  }

  /**
   * Returns if this node has a proxy host set in its Public Advanced Settings.
   */
  public static boolean hasPublicAdvancedOverrides(CLIClient client)
  {
    SystemSettings settings = getPublicAdvancedSettings(client);
    return settings.getProxyHost() != null && !settings.getProxyHost().isEmpty();
  }

  /**
   * Fetches the state of the Cache folder migration.
   *
   * @param client The CLI client
   *
   * @return the Cache folder migration state.
   */
  public static BooleanFlag getPrivateCacheFolderMigration(CLIClient client)
  {
    AtomicReference<BooleanFlag> result = new AtomicReference<>();
    client.sendRequest("/api/private-cache-folder-migration", (List) null,
        data -> result.set(new BooleanFlag(data.toJsonObject())));
    return result.get();
  }

  /**
   * Lists the "private nodes" of the target node.
   */
  public static List<FePrivateNode> listPrivateNodes(CLIClient client)
  {
    List<FePrivateNode> privateNodes = new ArrayList<>();
    client.sendRequest("/api/private-nodes", (List) null, data -> data.toJsonArray().stream().map(obj -> {
      JsonObject dataObj = (JsonObject) obj;
      // Private nodes are told apart by their "protocol" field, not "type" as job sources are.
      final String type = dataObj.getString("protocol");
      FeOnPremNodeProtocol feOnPremNodeProtocol = FeOnPremNodeProtocol.fromValue(type);
      if (feOnPremNodeProtocol == null)
        throw new IllegalArgumentException(type);
      // Exhaustive over FeOnPremNodeProtocol; a new protocol constant needs a case here before
      // this compiles.
      return switch (feOnPremNodeProtocol)
      {
      case S3 -> new S3PrivateNode(dataObj);
      case SMB -> new SmbPrivateNode(dataObj);
      };
    }).forEach(privateNodes::add));
    return privateNodes;
  }

  /**
   * Finds the given private node. Returns null if it is not found.
   */
  public static FePrivateNode findPrivateNode(CLIClient client, String privateNodeName)
  {
    return listPrivateNodes(client).stream().filter(pn -> pn.getName().equals(privateNodeName)).findAny().orElse(null);
  }

  /**
   * List the history of a volume.
   *
   * Query is subject to time filters.
   */
  public static List<TimestampedValue> listChangesHistory(CLIClient client, String volume, String before, String after)
  {
    List<TimestampedValue> history = new LinkedList<>();
    // All three parameters are always sent, even when before or after is null, unlike
    // buildJobReportFilters, which drops null filters.
    client.sendRequest("/api/rollback/changes-history",
        List.of(new ZalnetiaPair<>("volumeId", volume), new ZalnetiaPair<>("notBefore", before),
            new ZalnetiaPair<>("notAfter", after)),
        data -> data.toJsonArray().stream().map(obj -> new TimestampedValue((JsonObject) obj)).forEach(history::add));
    return history;
  }

  public static List<String> listLiveObjects(CLIClient client, String volId, String path)
  {
    return listObjectsFromEndpoint(client, volId, path, "/api/live-objects/list");
  }

  public static List<String> listTrashObjects(CLIClient client, String volId, String path)
  {
    return listObjectsFromEndpoint(client, volId, path, "/api/trash-objects/list");
  }

  private static List<String> listObjectsFromEndpoint(CLIClient client, String volId, String path, String endpoint)
  {
    ObjectListQuery query = new ObjectListQuery(volId,true, 100,null, path, null,
        null,null, null, null, null);
    AtomicReference<ObjectPage> response = new AtomicReference<>();
    List<FeObject> objects = new ArrayList<>();
    // Pages are read in turn, each from the forward marker of the one before, until a page has
    // no forward marker.
    do {
      client.sendMessage(endpoint, query.toJson(), data -> {
        response.set(new ObjectPage(data.toJsonObject()));
      });
      objects.addAll(response.get().getObjects());
      query.setMarker(response.get().getNextMarkerForward());
    } while (query.getMarker() != null);

    // Names are prefixed with the volume id. Containers get a trailing "/" so they can be told
    // apart from plain objects in the output.
    return objects.stream().map(obj -> {
      String objPath = CommonUtils.joinPath(volId, obj.getName());
      return obj.getType().isContainer() ? objPath + "/" : objPath;
    }).collect(Collectors.toList());
  }

  /**
   * Shared by every progress call; it is the only place that maps a progress type to its class.
   * The switch is exhaustive, so a new FeUserActionProgressType constant needs a case here.
   */
  private static UserActionProgress parseProgress(FeUserActionProgressType type, JsonObject data)
  {
    return switch (type)
    {
    case CLEAN_CACHE -> new CleanCacheProgress(data);
    case ROLLBACK_VOLUME -> new RollbackVolumeProgress(data);
    case DOWNLOAD_OBJECT -> new DownloadObjectProgress(data);
    case REHYDRATE_OBJECT -> new RehydrateObjectProgress(data);
    case DELETE_OBJECT -> new DeleteObjectProgress(data);
    case DELETE_TRASH -> new DeleteTrashProgress(data);
    case DELETE_ALL_TRASH_VERSIONS -> new DeleteAllTrashVersionsProgress(data);
    };
  }

  public static <T extends UserActionProgress> T getLatestProgress(CLIClient client, FeUserActionProgressType type,
      String id)
  {
    AtomicReference<T> response = new AtomicReference<>();
    client.sendMessage("/api/actions/latest-progress", new ProgressKey(type, id).toJson(), data -> {
      // The cast is unchecked and erased at runtime. A T that does not match the requested type
      // fails with ClassCastException where the caller uses the result, not here.
      response.set((T) parseProgress(type, data.toJsonObject()));
    });
    return response.get();
  }

  public static List<UserActionProgress> listActiveProgresses(CLIClient client, FeUserActionProgressType type)
  {
    List<UserActionProgress> progresses = new LinkedList<>();
    // Every entry is parsed as the requested type, not by a type read from the entry itself.
    client.sendRequest("/api/actions/active-progresses", List.of(new ZalnetiaPair<>("type", type.getValue())),
        data -> data.toJsonArray().stream().map(obj -> parseProgress(type, (JsonObject) obj)).forEach(progresses::add));
    return progresses;
  }

  public static List<UserActionProgress> listFinishedProgresses(CLIClient client, FeUserActionProgressType type)
  {
    List<UserActionProgress> progresses = new LinkedList<>();
    client.sendRequest("/api/actions/finished-progresses", List.of(new ZalnetiaPair<>("type", type.getValue())),
        data -> data.toJsonArray().stream().map(obj -> parseProgress(type, (JsonObject) obj)).forEach(progresses::add));
    return progresses;
  }

  public static List<UserActionProgress> listAllProgresses(CLIClient client, FeUserActionProgressType type)
  {
    // Active entries come first, then finished ones. These are two separate requests, so an action
    // finishing in between may show in both lists or in neither. The result of toList() cannot be
    // modified.
    return Stream.concat(listActiveProgresses(client, type).stream(), listFinishedProgresses(client, type).stream())
                 .toList();
  }

  @SuppressWarnings("unchecked")
  public static <T extends UserActionProgress> UserActionProgress getFinishedProgress(CLIClient client,
      String progressId)
  {
    AtomicReference<T> response = new AtomicReference<>();
    client.sendRequest("/api/actions/finished-progress/" + progressId, (List) null, data -> {
      JsonObject json = data.toJsonObject();
      // Only the id is known here, so the progress class is chosen from the "type" field of the
      // payload.
      FeUserActionProgressType type = FeUserActionProgressType.fromValue(json.getString("type"));
      response.set((T) parseProgress(type, json));
    });
    return response.get();
  }

  public static List<String> listFinishedActionIds(CLIClient client, Set<FeUserActionProgressType> types)
  {
    List<String> progressIds = new LinkedList<>();
    client.sendMessage("/api/actions/finished-action-ids", new ProgressTypeSet(types).toJson(),
        data -> data.toJsonArray().forEach(obj -> progressIds.add(obj.toString())));
    return progressIds;
  }

  /**
   * Two factor process to extract the Two Factor Code from the user and return a {@link TwoFactorOperation} to
   * continue the authentication. <br>
   * Recovery codes are not accepted for email 2FA.
   *
   * @param client           CLI Client used for this operation
   * @param twoFactorInfo    The two-factor information received from the server.
   * @param recoveryCodeMode If a recovery code or the normal code should be used.
   *
   * @return TwoFactorOperation to send to the server to authenticate the 2FA code, or null if the user didn't want to
   * input the code.
   */
  public static TwoFactorOperation promptTwoFactor(CLIClient client, ErrorDetails twoFactorInfo, boolean recoveryCodeMode)
  {
    // This is checked before any prompt, so the user is not asked for a code that email 2FA would
    // refuse.
    if (recoveryCodeMode && twoFactorInfo.getMethod().equals("email"))
    {
      client.printLine("Recovery codes not applicable with email 2FA");
      return null;
    }
    switch (twoFactorInfo.getMethod())
    {
    case "email" -> client.print("\nPlease enter the Two-Factor Authentication code sent to your email.");
    case "totp" -> client.print("\nPlease enter the code from your MFA device.");
    // Unrecognised types still get a generic prompt instead of failing, so the user can still
    // answer.
    default ->
        // Support for new types.
        client.print("\nPlease enter the Two-Factor Authentication code sent to your configured method.");
    }
    String verificationCode = CliPrompts.promptVerificationCode(client);
    // A null code means the user gave no input. Null is passed on, and no operation is built.
    if (verificationCode == null)
    {
      return null;
    }

    // The recovery flag travels with the code so the server knows which kind of code to check.
    return new TwoFactorOperation(twoFactorInfo.getOperationId(), verificationCode, recoveryCodeMode);
  }

}
