/*
 * Converts a client-model volume into the common-model volume, combining it with the
 * application-wide accessibility settings for that volume id, the session's usage statistics,
 * on-prem node configurations and migration tracking. toVolume drives the conversion, calling one
 * private converter per sub-object (dispersion, template, interfaces, nodes, trash, versioning,
 * immutability, S3 features, schedule, usage) and then deriving a volume state. Unrecognised enum
 * strings are rejected with an ApiError exception carrying 500, and a missing accessibility
 * configuration falls back to a default for each flag.
 */
package io.zalnetia;

import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.ExtendedModel;
import io.zalnetia.client.model.ImmutabilityConfiguration;
import io.zalnetia.client.model.ImmutabilityModifyMode;
import io.zalnetia.client.model.ImmutabilityPermissions;
import io.zalnetia.client.model.ImmutabilityPolicyConfiguration;
import io.zalnetia.client.model.ListNodesRequest;
import io.zalnetia.client.model.PrivateCloudNode;
import io.zalnetia.client.model.OnPremNode;
import io.zalnetia.client.model.StorageNode;
import io.zalnetia.client.model.TrashConfigurationRecord;
import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.client.model.VersioningConfiguration;
import io.zalnetia.client.model.VolumeDispersionType;
import io.zalnetia.client.model.VolumeInterface;
import io.zalnetia.client.model.VolumeNodeType;
import io.zalnetia.common.model.FeCloudId;
import io.zalnetia.common.model.FeInterfaceId;
import io.zalnetia.common.model.FeLocation;
import io.zalnetia.common.model.FeOnPremNodeProtocol;
import io.zalnetia.common.model.FeTimeUnit;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.ImmutabilitySettings;
import io.zalnetia.common.model.PolicyConfiguration;
import io.zalnetia.common.model.GhostSpaceEntry;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.immutability.FeImmutabilityModifyMode;
import io.zalnetia.common.model.volume.DisabledTimeRange;
import io.zalnetia.common.model.volume.FeVolumeAccessibilityType;
import io.zalnetia.common.model.volume.FeVolumeDispersionType;
import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.zalnetia.common.model.volume.FeVolumeState;
import io.zalnetia.common.model.volume.InterfaceConfig;
import io.zalnetia.common.model.volume.VolumeUsage;
import io.zalnetia.common.model.volume.WeekDaySchedule;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.directoryService.migration.MigrationState;
import io.zalnetia.core.directoryService.migration.MigrationTracker;
import io.zalnetia.objectStorage.credentials.CloudCredentials;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jnr.posix.util.Platform;

public class VolumeMapper {

  /**
   * Parses the dispersion type string: an unrecognised value makes fromValue return null and is
   * rejected, while the location string is carried over unchanged into every branch.
   */
  private static io.zalnetia.common.model.volume.Dispersion toDispersion(
      io.zalnetia.client.model.Volume volume) {
    io.zalnetia.client.model.VolumeDispersion dispersion = volume.getDispersion();
    String value = dispersion.getType();
    String target = dispersion.getLocation();
    VolumeDispersionType dispersionValue = VolumeDispersionType.fromValue(value);
    if (dispersionValue == null) {
      throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", value);
    }
    return switch (dispersionValue) {
      case WORLDWIDE ->
          new io.zalnetia.common.model.volume.Dispersion(FeVolumeDispersionType.WORLDWIDE, target);
      case CONTINENT ->
          new io.zalnetia.common.model.volume.Dispersion(FeVolumeDispersionType.CONTINENT, target);
      case COUNTRY ->
          new io.zalnetia.common.model.volume.Dispersion(FeVolumeDispersionType.COUNTRY, target);
    };
  }

  /**
   * Copies the template's id, name and colour into a Label without checking or converting any
   * field.
   */
  private static io.zalnetia.common.model.volume.Label toCapacity(
      io.zalnetia.client.model.VolumeTemplate value) {
    return new io.zalnetia.common.model.volume.Label(value.getId(), value.getName(),
        value.getColor());
  }

  /**
   * Each interface starts enabled when the volume has no accessibility configuration; otherwise
   * the matching S3 or file-system switch of that configuration decides. For example, FILE_SYSTEM
   * with a configuration whose isFileSystemEnabled is false gives a disabled file-system entry.
   */
  public static io.zalnetia.common.model.volume.InterfaceConfig toInterface(String interfaceValue,
      VolumeConfiguration accessibilityConfiguration) {
    VolumeInterface volumeInterface = VolumeInterface.fromValue(interfaceValue);
    if (volumeInterface == null) {
      throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", interfaceValue);
    }
    return switch (volumeInterface) {
      case S3 -> {
        final boolean enabled =
            accessibilityConfiguration == null || accessibilityConfiguration.isS3Enabled();
        yield new io.zalnetia.common.model.volume.InterfaceConfig(FeInterfaceId.S3, enabled);
      }
      case FILE_SYSTEM -> {
        final boolean enabled = accessibilityConfiguration == null
            || accessibilityConfiguration.isFileSystemEnabled();
        yield new io.zalnetia.common.model.volume.InterfaceConfig(FeInterfaceId.FILE_SYSTEM, enabled);
      }
    };
  }

  /**
   * Copies the location id, city, state, country and continent field by field into FeLocation.
   */
  public static FeLocation toCredentials(
      io.zalnetia.objectStorage.credentials.Location value) {
    return new FeLocation(
        value.getLocationId(), value.getCity(), value.getState(), value.getCountry(),
        value.getContinent());
  }

  /**
   * Only a node whose endpoint configuration exists and is active gets a path; otherwise the
   * result is null. The path is the bucket name, a slash, the namespace id, then the position in
   * volume.getNodes() of a node with the same provider id: bucket b, namespace ns and position 2
   * give b/ns2. If no node matches, the suffix is -1.
   */
  private static String buildOnPremPath(io.zalnetia.client.model.StorageNode node,
      io.zalnetia.client.model.Volume volume) {
    StorageEndpointConfig configInfo = OnPremNodes.getNode(node.getProviderId());
    if (configInfo != null && configInfo.isActive()) {
      String providerId = node.getProviderId();
      int i = IntStream.range(0, volume.getNodes().size())
          .filter(j -> volume.getNodes().get(j).getProviderId().equals(providerId)).findAny()
          .orElse(-1);
      return configInfo.getBucketName() + "/" + volume.getNamespaceId() + i;
    }
    return null;
  }

  /**
   * Resolves the node type first, so an unknown type fails before any cast. For an anonymized
   * node, the id, provider id and name are replaced by fixed placeholders, and the cloud id stays
   * ANONYM instead of being read from the credentials. A null getTtfb() becomes 0 in the branches
   * that carry it.
   */
  public static io.zalnetia.common.model.volume.VolumeNode toNode(
      io.zalnetia.client.model.StorageNode value, io.zalnetia.client.model.Volume volume) {
    VolumeNodeType nodeType = VolumeNodeType.fromValue(value.getType());
    if (nodeType == null) {
      throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", value.getType());
    }
    String nodeId = value.isAnonymized() ? "ANONYM" : value.getNodeId();
    String providerId = value.isAnonymized() ? "ANONYM" : value.getProviderId();
    String nodeName = value.isAnonymized() ? "Anonymised Cloud" : value.getName();
    return switch (nodeType) {
      case PUBLIC_CLOUD -> {
        // Each cloud branch casts the node to the subtype that holds its credentials, so a node of
        // another class makes the cast throw ClassCastException.
        CloudCredentials credentials = ((ListNodesRequest) value).getConf();
        FeCloudId cloudId = FeCloudId.ANONYM;
        if (!value.isAnonymized()) {
          cloudId = FeCloudId.fromValue(credentials.getCloudId());
          if (cloudId == null) {
            throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", value.getType());
          }
        }
        // Credentials are read here even for anonymized nodes, because their location is always
        // passed to toCredentials.
        yield new io.zalnetia.common.model.PublicCloudNode(
            nodeId,
            providerId,
            nodeName,
            Objects.requireNonNullElse(value.getTtfb(), 0),
            toCredentials(credentials.getLocation()), cloudId);
      }
      case PRIVATE_CLOUD -> {
        CloudCredentials credentials = ((PrivateCloudNode) value).getConf();
        FeCloudId cloudId = FeCloudId.ANONYM;
        if (!value.isAnonymized()) {
          cloudId = FeCloudId.fromValue(credentials.getCloudId());
          if (cloudId == null) {
            throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", value.getType());
          }
        }
        // The private-cloud node carries only ids, name and cloud id, with no timing or location.
        yield new io.zalnetia.common.model.PrivateCloudNode(
            nodeId,
            providerId,
            nodeName,
            cloudId
        );
      }
      case ZALNETIA -> {
        CloudCredentials credentials = ((ExtendedModel) value).getConf();
        FeCloudId cloudId = FeCloudId.ANONYM;
        if (!value.isAnonymized()) {
          cloudId = FeCloudId.fromValue(credentials.getCloudId());
          if (cloudId == null) {
            throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", value.getType());
          }
        }
        yield new io.zalnetia.common.model.CloudNode(
            nodeId,
            providerId,
            nodeName,
            Objects.requireNonNullElse(value.getTtfb(), 0),
            toCredentials(credentials.getLocation()), cloudId);
      }
      case ON_PREM -> {
        // On-prem nodes need a protocol value that FeOnPremNodeProtocol recognises; the path may
        // still be null when buildOnPremPath finds no active configuration.
        String protocolValue = ((OnPremNode) value).getProtocol();
        FeOnPremNodeProtocol protocol = FeOnPremNodeProtocol.fromValue(protocolValue);
        if (protocol == null) {
          throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", protocolValue);
        }
        String path = buildOnPremPath(value, volume);
        yield new io.zalnetia.common.model.FeOnPremNode(
            nodeId,
            providerId,
            nodeName,
            Objects.requireNonNullElse(value.getTtfb(), 0),
            protocol,
            path);
      }
      // Reached for any VolumeNodeType constant not handled above.
      default ->
          throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'", value.getType());
    };
  }

  private static io.zalnetia.common.model.TrashRetentionPolicy toPolicy(
      TrashRetentionPolicy value) {
    // A null day count becomes 0, an absent list of active trash configurations becomes empty in
    // toEntries, and hasRetention passes through as a Boolean that may be null.
    int retentionDays = value.getDays() == null ? 0 : value.getDays();
    List<io.zalnetia.common.model.RetentionEntry> items = toEntries(value.getActiveTrashConfigurations());
    Boolean hasRetention = value.hasRetention();
    return new io.zalnetia.common.model.TrashRetentionPolicy(retentionDays,
        items, hasRetention, value.isApplyToVersions(), value.getExpirationCutoff());
  }

  private static List<io.zalnetia.common.model.RetentionEntry> toEntries(
      List<TrashConfigurationRecord> list) {
    if (list == null) {
      return List.of();
    }
    // Each record keeps its effective timestamp and retention days; toList produces an
    // unmodifiable list.
    return list.stream()
        .map(
            o -> new io.zalnetia.common.model.RetentionEntry(
                o.getEffectiveTimestamp(), o.getRetentionDays())
        )
        .toList();
  }

  private static io.zalnetia.common.model.VersionsInfo toCount(
      VersioningConfiguration value) {
    // Only the maximum version count is carried over.
    return new io.zalnetia.common.model.VersionsInfo(
        value.getMaxVersions());
  }

  private static io.zalnetia.common.model.ImmutabilitySettings toStats(
      ImmutabilityConfiguration value) {
    // Either permission set, or the policy configuration, may be null and then maps to null; the
    // enabled and configure-by-action flags are copied as they are.
    return new io.zalnetia.common.model.ImmutabilitySettings(value.isEnabled(),
        toImmutability(value.getFilePermissions()),
        toImmutability(value.getFolderPermissions()),
        toRetention(value.getPolicyConfiguration()),
        value.isCanConfigureByAction());
  }

  private static io.zalnetia.common.model.BucketFeatures toVersioning(
      io.zalnetia.client.model.S3Configuration s3Configuration,
      List<InterfaceConfig> interfaces) {
    // Returns null when no converted interface is S3, whatever its enabled flag, so
    // s3Configuration is read only when S3 is listed.
    if (interfaces.stream()
        .noneMatch(o -> o.getInterfaceId() == FeInterfaceId.S3)) {
      return null;
    }
    BucketVersioningState bucketVersioningState = BucketVersioningState.fromValue(
        s3Configuration.getBucketVersioningState());
    if (bucketVersioningState == null) {
      throw io.zalnetia.common.model.ApiError.newSimpleException(500, "Bad value '%s'",
          s3Configuration.getBucketVersioningState());
    }
    // Versioning counts as on only for the ACTIVE state, and a null object-lock flag is treated as
    // false.
    return new io.zalnetia.common.model.BucketFeatures(
        bucketVersioningState == BucketVersioningState.ACTIVE,
        s3Configuration.getObjectLockEnabled() != null && s3Configuration.getObjectLockEnabled());
  }

  private static VolumeConfiguration findAccessibility(String cloudId) {
    // Looks up the volume id in the application-wide default settings; an absent entry becomes
    // null, which each helper below turns into its own default.
    return ZalnetiaApp.defaultSettings.getVolumeAccessibility().getVolume(cloudId).orElse(null);
  }

  /**
   * Defaults when there is no configuration: Windows drive mounting on, Linux mount point off,
   * network access on, writable on, mount hiding off.
   */
  private static boolean isWindowsMountable(VolumeConfiguration accessibilityConfiguration) {
    if (accessibilityConfiguration == null) {
      return true;
    }
    return accessibilityConfiguration.isAsDrive();
  }

  private static boolean isLinuxMountable(VolumeConfiguration accessibilityConfiguration) {
    if (accessibilityConfiguration == null) {
      return false;
    }
    return accessibilityConfiguration.isAsMountPoint();
  }

  private static String findWindowsDrive(String cloudId) {
    VolumeConfiguration accessibilityConfiguration = findAccessibility(cloudId);
    if (accessibilityConfiguration == null) {
      return null;
    }
    return accessibilityConfiguration.getDriveName();
  }

  private static String findLinuxMountPoint(String cloudId) {
    VolumeConfiguration accessibilityConfiguration = findAccessibility(cloudId);
    if (accessibilityConfiguration == null) {
      return null;
    }
    return accessibilityConfiguration.getMountPoint();
  }

  private static boolean isMountHidden(String cloudId) {
    VolumeConfiguration accessibilityConfiguration = findAccessibility(cloudId);
    if (accessibilityConfiguration == null) {
      return false;
    }
    return accessibilityConfiguration.isBypassFileSystemAccess();
  }

  private static boolean isNetworkEnabled(VolumeConfiguration accessibilityConfiguration) {
    if (accessibilityConfiguration == null) {
      return true;
    }
    return accessibilityConfiguration.isEnabled();
  }

  /**
   * True when the skip-default-mount-point switch is false, and false when it is true.
   */
  private static boolean isWritable(VolumeConfiguration accessibilityConfiguration) {
    if (accessibilityConfiguration == null) {
      return true;
    }
    return !accessibilityConfiguration.isSkipDefaultMountPoint();
  }

  public static io.zalnetia.common.model.volume.Volume toVolume(
      ZalnetiaSession zalnetiaSession, io.zalnetia.client.model.Volume volume
  ) {
    // Fetched once here and shared by the interface and mount helpers, while findWindowsDrive,
    // findLinuxMountPoint and isMountHidden repeat the lookup with the same volume id.
    VolumeConfiguration accessibilityConfiguration = findAccessibility(volume.getVolumeId());
    io.zalnetia.common.model.volume.Dispersion dispersion = toDispersion(volume);
    io.zalnetia.common.model.volume.Label template = toCapacity(volume.getTemplate());
    List<io.zalnetia.common.model.volume.InterfaceConfig> interfaces = volume.getInterfaces().stream()
        .map(interfaceValue -> toInterface(interfaceValue, accessibilityConfiguration))
        .collect(Collectors.toList());
    // Nodes are ordered by fixed node index, with null indexes first, before conversion;
    // buildOnPremPath still counts positions in the unsorted volume.getNodes().
    List<io.zalnetia.common.model.volume.VolumeNode> nodes = volume.getNodes().stream().sorted(
            Comparator.comparing(StorageNode::getFixedNodeIndex,
                Comparator.nullsFirst(Comparator.naturalOrder())))
        .map(node -> toNode(node, volume)).collect(Collectors.toList());
    io.zalnetia.common.model.TrashRetentionPolicy trashRetentionPolicy = toPolicy(volume.getTrashConf());
    io.zalnetia.common.model.VersionsInfo versioningConfiguration = toCount(volume.getVersioningConf());
    ImmutabilitySettings immutabilityConfiguration = toStats(
        volume.getImmutabilityConf());
    io.zalnetia.common.model.BucketFeatures s3Configuration = toVersioning(volume.getS3Conf(), interfaces);
    String fileSystem = FeInterfaceId.FILE_SYSTEM.getValue();
    // Tests the raw interface strings, so a file-system interface that toInterface marked disabled
    // still counts as present here.
    boolean fileSystemEnabled = volume.getInterfaces().contains(fileSystem);
    // Mount fields apply only on the platform they name: on Linux, windowsMountable is false and
    // windowsDrive is null, and the reverse holds on Windows; mountHidden is likewise set only on
    // Windows.
    final boolean windowsMountable =
        Platform.IS_WINDOWS && fileSystemEnabled && isWindowsMountable(
            accessibilityConfiguration);
    final String windowsDrive =
        Platform.IS_WINDOWS && fileSystemEnabled ? findWindowsDrive(
            volume.getVolumeId()) : null;
    final boolean linuxMountable =
        Platform.IS_LINUX && fileSystemEnabled && isLinuxMountable(
            accessibilityConfiguration);
    final String linuxMountPoint =
        Platform.IS_LINUX && fileSystemEnabled ? findLinuxMountPoint(
            volume.getVolumeId()) : null;
    final boolean networkEnabled = isNetworkEnabled(
        accessibilityConfiguration);
    final boolean writable = isWritable(accessibilityConfiguration);
    final boolean mountHidden = Platform.IS_WINDOWS && isMountHidden(volume.getVolumeId());
    final List<WeekDaySchedule> accessSchedule = toWeekSchedule(accessibilityConfiguration);
    FeVolumeAccessibilityType accessibilityType = toAccessibilityType(accessibilityConfiguration);

    // Usage comes from the session statistics keyed by namespace id, not by volume id; the
    // namespace id is also what computeVolumeState checks against the session and the migration
    // tracker.
    VolumeAnalytics volumeAnalytics = zalnetiaSession.getVolumeSettings().getStats(volume.getNamespaceId());
    VolumeUsage usage = toUsage(volumeAnalytics);
    FeVolumeState state = computeVolumeState(zalnetiaSession, nodes, volume.getNamespaceId());
    return new io.zalnetia.common.model.volume.Volume(volume.getVolumeId(), volume.getName(), dispersion,
        template, volume.getMinStorageDuration(), interfaces, usage, nodes,
        trashRetentionPolicy,
        versioningConfiguration, immutabilityConfiguration, s3Configuration, state,
        windowsMountable, windowsDrive, linuxMountable, linuxMountPoint, networkEnabled,
        accessSchedule, accessibilityType, mountHidden, writable);
  }

  private static FeVolumeAccessibilityType toAccessibilityType(
      VolumeConfiguration accessibilityConfiguration) {
    // No configuration gives no accessibility type, unlike the boolean helpers, which fall back to
    // defaults.
    if (accessibilityConfiguration == null) {
      return null;
    }
    return switch (accessibilityConfiguration.getAccessibilityType()) {
      case ACCESSIBLE -> FeVolumeAccessibilityType.ACCESSIBLE;
      case AIR_GAPPED -> FeVolumeAccessibilityType.AIR_GAPPED;
    };
  }

  private static List<WeekDaySchedule> toWeekSchedule(VolumeConfiguration accessibilityConfiguration) {
    if (accessibilityConfiguration == null) {
      return List.of();
    }
    // Each map entry becomes one weekday schedule: the key is parsed by FeWeekDay.fromValue, and
    // its intervals become disabled time ranges with the same from and to times.
    return accessibilityConfiguration.getAirGapSchedule().entrySet().stream()
        .map(x -> new WeekDaySchedule(FeWeekDay.fromValue(x.getKey()), VolumeMapper.toAccessPeriods(x.getValue())))
        .collect(Collectors.toList());
  }
  private static List<DisabledTimeRange> toAccessPeriods(
      List<AirGapInterval> buckets) {
    return buckets.stream()
        .map(x -> new DisabledTimeRange(x.getFromTime(), x.getToTime()))
        .toList();
  }

  /**
   * Only on-prem nodes affect the first two outcomes. In priority order: any on-prem node whose
   * configuration is inactive gives ON_PREM_ERROR; otherwise any on-prem node with no
   * configuration gives PENDING_ON_PREM; otherwise the state is MOUNTED when the session has the
   * volume, then MIGRATING or MIGRATION_ERROR from the tracker, and finally MOUNTING. For example,
   * one node without configuration plus another inactive one gives ON_PREM_ERROR, because errors
   * is checked first.
   */
  private static FeVolumeState computeVolumeState(ZalnetiaSession client,
      List<io.zalnetia.common.model.volume.VolumeNode> nodes, String cloudId) {
    boolean pending = false;
    boolean errors = false;
    for (io.zalnetia.common.model.volume.VolumeNode node : nodes) {
      if (node.getType() == FeVolumeNodeType.ON_PREM) {
        StorageEndpointConfig configInfo = OnPremNodes.getNode(node.getProviderId());
        if (configInfo == null) {
          pending = true;
        } else {
          if (!configInfo.isActive()) {
            errors = true;
          }
        }
      }
    }
    if (errors) {
      return FeVolumeState.ON_PREM_ERROR;
    } else if (pending) {
      return FeVolumeState.PENDING_ON_PREM;
    }
    if (client.hasVolume(cloudId)) {
      return FeVolumeState.MOUNTED;
    } else {
      // A volume absent from the tracker yields a null state and so falls through to MOUNTING.
      MigrationState migrationState = MigrationTracker.volumeStates.get(cloudId);
      if (migrationState == MigrationState.MIGRATING) {
        return FeVolumeState.MIGRATING;
      } else if (migrationState == MigrationState.ERROR) {
        return FeVolumeState.MIGRATION_ERROR;
      }
    }
    return FeVolumeState.MOUNTING;
  }

  private static VolumeUsage toUsage(VolumeAnalytics value) {
    // Sums plain trash space and trash versioning space: 100 and 20 give 120.
    long freeTrashSpace =
        value.getTrashSpace() + value.getTrashVersioningSpace();

    return new VolumeUsage(
        value.getStorageQuota(),
        value.getTotalSize(),
        value.getLiveSpace(),
        value.getGhostSpace(),
        toTimeSeries(value.getGhostSpaceReleaseInfo()),
        value.getLiveVersioningSpace(),
        freeTrashSpace,
        value.getDownloadQuota(),
        value.getDownloads(),
        value.getExtraDownloadQuota(),
        value.getExtraDownloads()
    );
  }

  private static List<GhostSpaceEntry> toTimeSeries(
      NavigableMap<Instant, Long> map) {
    // Entries come out in the map's ascending time order, with null byte counts turned into 0.
    return map.entrySet().stream()
        .map(x -> new GhostSpaceEntry(x.getKey(),
            x.getValue() == null ? 0 : x.getValue()))
        .collect(Collectors.toList());
  }

  private static FeImmutability toImmutability(
      ImmutabilityPermissions permissions) {
    // Null permissions map to null, so a missing file or folder permission set stays absent.
    if (permissions == null) {
      return null;
    }
    return new FeImmutability(permissions.getCanDelete(),
        permissions.getCanRename(), toImmutabilityMode(permissions.getModifyMode()));
  }

  private static FeImmutabilityModifyMode toImmutabilityMode(
      ImmutabilityModifyMode modifyMode) {
    // A null modify mode makes this switch throw NullPointerException.
    return switch (modifyMode) {
      case OFF -> FeImmutabilityModifyMode.OFF;
      case FULL -> FeImmutabilityModifyMode.FULL;
      case APPEND_ONLY -> FeImmutabilityModifyMode.APPEND_ONLY;
    };
  }

  private static PolicyConfiguration toRetention(ImmutabilityPolicyConfiguration policyConfiguration) {
    if (policyConfiguration == null) {
      return null;
    }
    // The second counts are copied unchanged; only the two display units are converted through
    // FeTimeUnit.fromTimeUnit.
    return new PolicyConfiguration(policyConfiguration.getImmutabilityAfterSeconds(),
        FeTimeUnit.fromTimeUnit(policyConfiguration.getImmutabilityAfterDisplayUnit()),
        policyConfiguration.getImmutabilityDurationSeconds(),
        FeTimeUnit.fromTimeUnit(policyConfiguration.getImmutabilityDurationDisplayUnit()));
  }
}
