/*
 * Collects the string keys of configuration entries as public constants, so each key's text is
 * written once and referred to by field name. Every value is the camelCase spelling of its field
 * name. Each is a compile-time constant, so code that uses one gets the text copied in when it is
 * compiled, and changing a value means rebuilding that code too.
 */
package io.zalnetia;

public class ConfigKeys {

  public static final String VERSION = "version";

  /**
   * S3_PORTS ("s3Ports") and S3_PORT ("s3Port") below differ only by the final "s" and are two
   * separate keys, so take care to pick the one that matches the entry.
   */
  public static final String S3_PORTS = "s3Ports";
  public static final String VOLUME = "volume";
  public static final String PORT = "port";
  public static final String FILE_SYSTEM_INTERFACE_ENABLED = "fileSystemInterfaceEnabled";
  public static final String S3_INTERFACE_ENABLED = "s3InterfaceEnabled";
  public static final String VOLUME_ACCESSIBILITY = "volumeAccessibility";

  public static final String NUM_OF_OBJ_STORAGE_DATA_PARALLEL_WORKERS = "numOfObjStorageDataParallelWorkers";
  public static final String NUM_OF_OBJ_STORAGE_DATA_PARALLEL_PRE_WORKERS = "numOfObjStorageDataParallelPreWorkers";
  /**
   * Java string comparison is case-sensitive, so the capital "GB" here, like "GC" and "DB" further
   * down, is part of the key and cannot be lowercased without making a different key.
   */
  public static final String RATIO_OF_OBJ_STORAGE_DATA_PARALLEL_MEMORY_GB = "ratioOfObjStorageDataParallelMemoryGB";
  public static final String RATIO_OF_OBJ_STORAGE_DATA_PARALLEL_PRE_WORKERS = "ratioOfObjStorageDataParallelPreWorkers";

  public static final String DATA_SYNC_ACTION_THREADS = "dataSyncActionThreads";
  public static final String DATA_SYNC_READ_BUFFER_SIZE = "dataSyncReadBufferSize";

  public static final String LINUX_ALLOW_OTHER = "linuxAllowOther";
  public static final String MOUNT_POINT = "mountPoint";
  public static final String MOUNT_POINT_PER_VOLUME = "mountPointPerVolume";

  public static final String MACHINE_ID = "machineId";

  public static final String S3_SSL_ENABLED = "s3SslEnabled";

  public static final String UPLOAD_THROTTLE_SCHEDULE = "uploadThrottleSchedule";
  public static final String DOWNLOAD_THROTTLE_SCHEDULE = "downloadThrottleSchedule";
  public static final String UPLOAD_THROTTLE = "uploadThrottle";
  public static final String DOWNLOAD_THROTTLE = "downloadThrottle";

  public static final String S3_PORT = "s3Port";
  public static final String S3_DOMAINS = "s3Domains";
  public static final String S3_BUCKET_MANAGED = "s3BucketManaged";
  public static final String S3_NUM_OF_SERVER_INSTANCES = "s3NumOfServerInstances";
  /**
   * DEBUG_S3_MODE and DEBUG_MODE are distinct strings, so one key does not stand in for the other.
   */
  public static final String DEBUG_S3_MODE = "debugS3Mode";
  public static final String DEBUG_MODE = "debugMode";
  public static final String DURABILITY_DB = "durabilityDB";
  public static final String FRAGMENTS_GC_MAX_DB_SIZE = "fragmentsGCMaxDBSize";

  /**
   * These four constants hold key names only, so PROXY_PASSWORD is the text "proxyPassword" and
   * not a password.
   */
  public static final String PROXY_HOST = "proxyHost";
  public static final String PROXY_PORT = "proxyPort";
  public static final String PROXY_USER = "proxyUser";
  public static final String PROXY_PASSWORD = "proxyPassword";

  public static final String PREFETCH_BLOCKS = "prefetchBlocks";
  public static final String S3_REUSE_RETRY_DATA = "s3ReuseRetryData";

  public static final String SMB_JOB_SOURCE_TIMEOUT = "smbJobSourceTimeout";

  public static final String MAX_LATENCIES_LOG_SIZE = "maxLatenciesLogSize";
  public static final String LOG_MAX_SIZE = "logMaxSize";

  /**
   * DATA and SIGN have the short values "data" and "sign". Nothing in this class stops another
   * constant from repeating either text, so check that a new key does not reuse one.
   */
  public static final String DATA = "data";
  public static final String SIGN = "sign";

  public static final String ENCRYPT_CACHE = "encryptCache";
  /**
   * ON_PREM_NODES and FILE_SYNC_SOURCE_DISK each have a companion key whose value adds
   * "ProxySettings" to the base name, and a new key of this kind can follow the same pattern.
   */
  public static final String ON_PREM_NODES = "onPremNodes";
  public static final String ON_PREM_NODES_PROXY_SETTINGS = "onPremNodesProxySettings";
  public static final String CACHE_DISKS = "cacheDisks";

  public static final String FILE_SYNC_SOURCE_DISK = "fileSyncSourceDisk";
  public static final String FILE_SYNC_SOURCE_DISK_PROXY_SETTINGS = "fileSyncSourceDiskProxySettings";

  public static final String CERTIFICATES = "certificates";

  public static final String AGGREGATE_BLOCKS_UPLOADED = "aggregateBlocksUploaded";
  public static final String AGGREGATIONS_IN_FRAGMENT = "aggregationsInFragment";
  public static final String AGGREGATION_SIZE = "aggregationSize";
  public static final String AGGREGATION_MAX_BLOCK_SIZE = "aggregationMaxBlockSize";
  public static final String AGGREGATION_UPLOAD_WAIT = "aggregationUploadWait";

  public static final String SESSION_LOCKED = "sessionLocked";

  public static final String NUM_OF_CACHE_FOLDER_LEVELS = "numOfCacheFolderLevels";
}
