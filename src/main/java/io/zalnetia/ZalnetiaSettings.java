package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.client.model.Volume;
import io.zalnetia.client.model.ScheduleEntry;
import io.zalnetia.common.AppPaths;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.common.util.NetworkValidator;
import io.zalnetia.common.util.OSUtil;
import io.zalnetia.common.util.structs.IntRange;
import io.zalnetia.common.util.structs.LongRange;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.configuration.zalnetia.accessibility.ScheduleEvaluator;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfigurations;
import io.zalnetia.core.dataPlane.s3.S3PortRegistry;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.fileSyncTool.FileSyncUtils;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.SmbJobSource;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseGlobalSettings;
import io.zalnetia.core.general.exceptions.ProxyConfigException;
import io.zalnetia.core.general.migration.LegacyDataMigrator;
import io.zalnetia.core.general.onPrem.proxy.OnPremProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseGlobalProxySettings;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.storageService.cache.CacheState;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.Level;

import static io.zalnetia.common.Loggers.errorLogger;
import static io.zalnetia.common.Loggers.fragmentLogger;
import static io.zalnetia.common.Loggers.setLogLevel;
import static io.zalnetia.common.Loggers.systemLogger;

public class ZalnetiaSettings {

    /**
     * Unknown JSON properties are ignored, so settings files with extra or retired keys still load
     * instead of failing.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    public static final boolean devMode = ZalnetiaEnv.DEV_MODE.asBool();
    private static final Level defaultLogLevel = Level.INFO;

    public static Map<String, NamedLocations> cloudLocations;

    private static final String propertiesFileName = "properties.json";
    private static final String privatePropertiesFileName = "properties-private.json";
    private static final String publicConfigFileName = "public.json";
    private static final String privateConfigFileName = "private.json";
    private static final String settingsFileName = "settings.txt";
    public static final ValueHolder machineIdHolder = new ValueHolder();
    private static final String cloudLocationsFileName = "cloudLocations.json";

    private final S3PortRegistry s3PortRegistry;
    private final ServiceRelaunchHelper volumeService;

    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    public static final String s3Md5TagKey = ZalnetiaXAttrs.S3_MD5_TAG.getKey();
    public static final Charset CHARSET = utf8Charset;
    public static final String ETAG_KEY = s3Md5TagKey;

    public static final int defaultRetryCount = 15;
    public static final int defaultBufferKb = 128;

    public static final boolean preloadEnabled = true;
    public static final boolean compressionEnabled = true;
    public static final boolean checksumEnabled = true;
    public static final boolean verifyEnabled = true;

    /**
     * Inside a container the S3 interface is on by default and the file system interface off;
     * outside a container it is the reverse.
     */
    private static final boolean notHeadless = !AppPaths.isInContainer();
    private static final boolean headless = AppPaths.isInContainer();

    private static final int minWorkers = 10;
    private static final double minRatioCount = 1.0;
    private static final int defaultWorkers = 20;
    private static final double defaultPreRatio = 10.0;
    private static final double defaultMemoryRatioGb = 5.0;
    private static final int minActionThreads = 0;
    private static final int maxActionThreads = 100000;
    private static final int minReadBufferSize = 1024;
    private static final int maxReadBufferSize = 16777216;
    private static final int defaultReadBufferSize = 524288;
    private static final long minLogSize = 1388314624L;
    private static final long maxLogSize = 107374182400L;
    private static final long defaultLogSize = 5368709120L;

    private Path durabilityDbPath = AppDirs.getDurabilityDir();
    private Path mountPointPath = AppDirs.getHomeProfileDir();
    private int workers = defaultWorkers;
    private int preWorkers = 2;
    private double preWorkerRatio = defaultPreRatio;
    private double memoryRatio = defaultMemoryRatioGb;
    private int actionThreads = 0;
    private int readBufferSize = defaultReadBufferSize;
    private long logMaxSize = defaultLogSize;
    private boolean linuxAllowOther = false;
    /**
     * Placeholder until a properties file supplies the stored id. A first run with no properties
     * file persists this timestamp as the machine id.
     */
    private String machineId = "" + System.currentTimeMillis();
    private boolean fileSystemInterfaceEnabled = notHeadless;
    private boolean s3BucketManaged = false;
    private int s3ServerInstances = 8;
    private int s3Port = PortConfig.getDefaultS3HttpPort();
    private boolean s3InterfaceEnabled = headless;
    private boolean s3SslEnabled = false;
    private String s3Domains = "localhost";
    private boolean debugMode = false;
    private long fragmentsGcMaxDbSize = ByteSizes.parseSize("10 GB");
    private long jvmHeapSize;
    private Map<String, List<ScheduleEntry>> uploadThrottleSchedule = Map.of();
    private Map<String, List<ScheduleEntry>> downloadThrottleSchedule = Map.of();
    private long uploadThrottle = 0;
    private long downloadThrottle = 0;

    private int prefetchBlocks = 8;
    private boolean s3ReuseRetryData = false;
    private String smbJobSourceTimeout = "300000";
    private long maxLatenciesLogSize = 2_147_483_648L; // 2GB
    private boolean   aggregateBlocksUploaded = true;
    private int       aggregationsInFragment = 25000;
    /**
     * The defaults are copied so that per-bucket updates never modify the shared default maps.
     */
    private Map<String, Integer> aggregationSizes = new ConcurrentHashMap<>(CacheLimits.SIZE_BY_AGE);
    private Map<String, Integer> aggregationMaxBlockSizes = new ConcurrentHashMap<>(CacheLimits.SIZE_BY_AGE_SMALL);
    private int       aggregationUploadWait = 200;

    private String    proxyHost = "";
    private int       proxyPort = 0;
    private String    proxyUser = "";
    private String    proxyPassword = "";

    private boolean encryptCache = true;

    private final OnPremNodeRegistry onPremSettings;
    private final VolumeConfigurations volumeAccessibility;

    private String accountName;
    private KeyPair keyPair;
    private boolean sessionLocked = false;

    private final List<CacheDescriptor> cacheDisks;
    /**
     * New configurations get 3. A stored private config that lacks the key loads as 0 instead.
     */
    private int cacheFolderLevels = 3;

    private final FileSyncSourceRegistry fileSyncSources;
    private String localSourceId;
    private FileExtensionsConfig fileExtensionsConfig = new FileExtensionsConfig();

    static {
        // Runs once when the class is first loaded, before any instance reads settings.
        LegacyDataMigrator.migrateWhiteLabelFolders();

        PortConfig.createDefaultPortsFile();

        TypeReference<Map<String, NamedLocations>> cloudLocationsType = new TypeReference<>() {};
        try (final InputStream stream = ZalnetiaSettings.class.getClassLoader().getResourceAsStream(cloudLocationsFileName)) {
            // When this read fails, cloudLocations stays null and only an error is logged.
            cloudLocations = jsonMapper.readValue(stream, cloudLocationsType);
        } catch (IOException ex) {
            systemLogger.error("Cannot read cloud locations", ex);
        }
    }

    /**
     * Loads the global settings, applying default values where none are stored.
     *
     * @param fixUnstorablePrivateSettings whether the pre-login configuration is migrated first
     */
    public ZalnetiaSettings(boolean fixUnstorablePrivateSettings) {

        if (fixUnstorablePrivateSettings) {
            LegacyDataMigrator.migratePreLoginConfig();
        }

        onPremSettings = new OnPremNodeRegistry();

        volumeAccessibility = new VolumeConfigurations();

        s3PortRegistry = new S3PortRegistry();

        volumeService = new ServiceRelaunchHelper(this);

        cacheDisks = new CopyOnWriteArrayList<>();

        fileSyncSources = new FileSyncSourceRegistry();

        // shared configuration
        loadAppProperties();
        // private config
        loadPrivateProperties();

        // Set only after both property files are read, so the holder carries the stored machine id
        // rather than the timestamp default.
        machineIdHolder.setValue(machineId);

        // Either correctJvmSize writes a larger heap maximum and throws, so construction does not
        // complete, or the workers are fitted to the heap already configured. Example: 40 workers
        // at ratio 5.0 need 8 units(3); with a 6-unit maximum and room on the machine, the
        // correction path is taken.
        if (needsJvmSizeCorrection(workers, memoryRatio)) {
            correctJvmSize(workers, memoryRatio);
        } else {
            // The stored VM option is clamped into jvmHeapRange before the worker count is derived
            // from it.
            jvmHeapSize = jvmHeapRange().clamp(VmOptionsEditor.getMaxMemory());
            // we might also have changes into how much memory is needed for each worker, due to updates
            workers = workerRangeForMemory(jvmHeapSize).fit(workers);
            // preWorkers is never below 1. Example: 20 workers at ratio 10.0 give 2, and 5 workers
            // give 1.
            preWorkers = (int) Math.max(workers / preWorkerRatio, 1);
        }

        // now that proxy settings are applied, proxy is ready to be used
        migrateProxyFromSystemProperties();
        // Logged after the migration so the message shows the proxy actually in effect.
        logGlobalProxy();

        // Both files are rewritten on every start. This persists clamped values, the recomputed
        // preWorkers and any migrated proxy even when nothing was edited.
        saveAppProperties();
        savePrivateProperties();
    }

    /**
     * The key pair is stored before the user configs are read because decryptNode and signNode use
     * it. AppDirs.initSession runs before any user directory is resolved.
     */
    public void initSession(String accountName, KeyPair keyPair, List<Volume> accountVolumes)
            throws ConfigurationException, MigrationException {
        this.accountName = accountName;
        this.keyPair = keyPair;

        LegacyDataMigrator.migratePostLogin(accountName, keyPair, accountVolumes);

        AppDirs.initSession(accountName);

        loadUserSettings();

        // user public config
        if (loadPublicUserConfig()) {
            // Saved only when the load filled in defaults for missing keys, so the file gains
            // those keys.
            savePublicUserConfig();
        }
        // user private config
        if (loadPrivateUserConfig()) {
            savePrivateUserConfig();
        }

        // we need to create any directories we need to work with
        AppDirs.ensureDirectory(AppDirs.getSessionLocalDir());
        AppDirs.ensureDirectory(AppDirs.getSessionRoamingDir());
        // the repositories open their databases one level below, which RocksDB does not create
        AppDirs.ensureDirectory(AppDirs.getMetadataDir());
    }

    public S3PortRegistry getS3Service() {
        return s3PortRegistry;
    }

    public ServiceRelaunchHelper getVolumeService() {
        return volumeService;
    }

    public Path getDurabilityDbPath() {
        return durabilityDbPath;
    }

    public long getJvmHeapSize() {
        return jvmHeapSize;
    }

    /**
     * The size is clamped into jvmHeapRange before the VM option is written. Workers are then
     * refitted so the count never exceeds what the new heap supports.
     */
    public void updateJvmHeapSize(long memorySize) throws IOException {
        long sizeInScope = jvmHeapRange().clamp(memorySize);
        VmOptionsEditor.setMaxMemory(sizeInScope);

        jvmHeapSize = sizeInScope;
        workers = workerRangeForMemory(jvmHeapSize).fit(workers);
        preWorkers = (int) Math.max(workers / preWorkerRatio, 1);

        saveAppProperties();
    }

    /**
     * Returns true only when workers exceed four times the memory ratio and the heap they need is
     * above the current maximum yet inside jvmHeapRange. The needed heap is truncated to whole
     * units: 42 workers at ratio 5.0 give 8.4, which becomes 8 units(3).
     */
    private static boolean needsJvmSizeCorrection(int workersNum, double memRatio) {

        if (workersNum > 4 * memRatio) {
            long currentMemory = VmOptionsEditor.getMaxMemory();
            long desiredMemory = (long) (workersNum / memRatio) * ByteSizes.powerOf1024(3);

            if (desiredMemory > currentMemory && jvmHeapRange().contains(desiredMemory)) {
                return true;
            }
        }

        return false;
    }

    /**
     * When more heap is needed, this writes the clamped maximum and then always throws a
     * RuntimeException, also when the write fails. Nothing happens when the current maximum
     * already suffices. Called from the constructor, the clamp never changes the value, because
     * needsJvmSizeCorrection already requires it to be in range.
     */
    public static void correctJvmSize(int workersNum, double memRatio) {
        long currentMemory = VmOptionsEditor.getMaxMemory();
        long desiredMemory = (long) (workersNum / memRatio) * ByteSizes.powerOf1024(3);

        if (desiredMemory > currentMemory) {

            System.out.println("CORRECTING JVM SIZE");

            long memoryInScope = jvmHeapRange().clamp(desiredMemory);
            try {
                VmOptionsEditor.setMaxMemory(memoryInScope);
                throw new RuntimeException("Shutting down after updating JVM size based on number of workers");
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * The range is never empty. The upper bound is raised to 4 units when 90% of total memory is
     * less, so a machine with 4 units or less gets the single value 4 units.
     */
    public static LongRange jvmHeapRange() {
        // lowest minimum 4 gigabytes
        long minMemory = 4L * ByteSizes.powerOf1024(3);
        return LongRange.of(minMemory, Math.max(minMemory, (long) (CommonUtils.totalMemorySize() * 0.90)));
    }

    public Map<String, List<ScheduleEntry>> getUploadThrottleSchedule() {
        return uploadThrottleSchedule;
    }

    public void setUploadThrottleSchedule(Map<String, List<ScheduleEntry>> uploadThrottleSchedule) {
        this.uploadThrottleSchedule = uploadThrottleSchedule;
        savePublicUserConfig();
    }

    public Map<String, List<ScheduleEntry>> getDownloadThrottleSchedule() {
        return downloadThrottleSchedule;
    }

    public void setDownloadThrottleSchedule(Map<String, List<ScheduleEntry>> downloadThrottleSchedule) {
        this.downloadThrottleSchedule = downloadThrottleSchedule;
        savePublicUserConfig();
    }

    public long getUploadThrottle() {
        return uploadThrottle;
    }

    public void setUploadThrottle(long uploadThrottle) {
        this.uploadThrottle = uploadThrottle;
        savePublicUserConfig();
    }

    public long getDownloadThrottle() {
        return downloadThrottle;
    }

    public void setDownloadThrottle(long downloadThrottle) {
        this.downloadThrottle = downloadThrottle;
        savePublicUserConfig();
    }

    public int getWorkers() {
        return workers;
    }

    /**
     * The requested count is clamped to what allocatedMemory supports, and preWorkers follows
     * before the properties file is rewritten.
     */
    public void adjustWorkers(int workersNum, long allocatedMemory) {
        // worker number is the amount of memory each needs * max workers
        workers = workerRangeForMemory(allocatedMemory).fit(workersNum);

        preWorkers = (int) Math.max(workers / preWorkerRatio, 1);

        saveAppProperties();
    }

    /**
     * The upper bound is the memory in GiB times memoryRatio, but never below 10; the lower bound
     * is minWorkers. Example: 8 GiB at ratio 5.0 gives 10..40, and 1 GiB gives 10..10.
     */
    public IntRange workerRangeForMemory(long allocatedMemory) {
        int memWorkers = 10;
        memWorkers = Math.max((int) (allocatedMemory / (double) (1024 * 1024 * 1024) * memoryRatio), memWorkers);
        return IntRange.between(minWorkers, memWorkers);
    }

    public int getPreWorkers() {
        return preWorkers;
    }

    public int getActionThreads() {
        return actionThreads;
    }

    /**
     * Not clamped or saved here. actionThreadsRange gives the bounds, and the value reaches disk
     * with the next saveAppProperties.
     */
    public void setActionThreads(int actionThreads) {
        this.actionThreads = actionThreads;
    }

    public IntRange actionThreadsRange() {
        return IntRange.between(minActionThreads, maxActionThreads);
    }

    public int getReadBufferSize() {
        return  readBufferSize;
    }

    /**
     * Not clamped or saved here. readBufferSizeRange gives the bounds, and the value reaches disk
     * with the next saveAppProperties.
     */
    public void setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    public IntRange readBufferSizeRange() {
        return IntRange.between(minReadBufferSize, maxReadBufferSize);
    }

    public long getLogMaxSize() {
        return logMaxSize;
    }

    public void setLogMaxSize(long logMaxSize) {
        // Out-of-range sizes are pulled to the nearest bound rather than rejected. The value is
        // saved only by a later saveAppProperties.
        this.logMaxSize = Math.clamp(logMaxSize, minLogSize, maxLogSize);
    }

    public LongRange logMaxSizeRange() {
        return LongRange.of(minLogSize, maxLogSize);
    }

    public boolean isLinuxAllowOther() {
        return linuxAllowOther;
    }

    public void setLinuxAllowOther(boolean linuxAllowOther) {
        this.linuxAllowOther = linuxAllowOther;
        savePublicUserConfig();
    }

    public String getAccountName() {
        return accountName;
    }

    public Path getMountPoint() {
        return AppDirs.resolveSiblingForProfile(mountPointPath);
    }

    public void setMountPoint(Path mountPoint) {
        // The given path is the parent, and the mount folder name is appended. getMountPoint
        // resolves the stored path again on each read.
        mountPointPath = mountPoint.resolve(AppDirs.getProfileFolderName());
        savePublicUserConfig();
    }

    public boolean isFileSystemInterfaceEnabled() {
        return fileSystemInterfaceEnabled;
    }

    public void setFileSystemInterfaceEnabled(boolean fileSystemInterfaceEnabled) {
        this.fileSystemInterfaceEnabled = fileSystemInterfaceEnabled;
        savePublicUserConfig();
    }

    public boolean isS3InterfaceEnabled() {
        return s3InterfaceEnabled;
    }

    public void setS3InterfaceEnabled(boolean s3InterfaceEnabled) {
        this.s3InterfaceEnabled = s3InterfaceEnabled;
        savePublicUserConfig();
    }

    public String getS3Domains() {
        return s3Domains;
    }

    public void setS3Domains(String s3Domains) {
        this.s3Domains = s3Domains;
        savePublicUserConfig();
    }

    /**
     * @param host     Could be null or empty
     * @param port     Could be null or empty
     * @param user     Could be null or empty
     * @param password Could be null or empty
     * @return a boolean indicating whether or not the config changed
     */
    public boolean setGlobalProxy(final String host, final String port, final String user, final String password) throws ProxyConfigException {
        boolean configChanged = false;
        String parsedDomain = proxyHost;
        int parsedPort = proxyPort;

        // A null host or port leaves the stored address untouched, while an empty string clears
        // it.
        if (host != null && port != null) {

            try {
                parsedDomain = host.isEmpty() ? "" : NetworkValidator.validateDomain(host);
                parsedPort = port.isEmpty() ? 0 : NetworkValidator.parsePort(port, "global proxy");
            } catch (IllegalArgumentException e) {
                systemLogger.error("[PROXY] Invalid proxy address: {}", e.getMessage());
                throw ProxyConfigException.forInvalidProxyAddress();
            }

            // Host and port go together: setting one without the other is rejected, and both empty
            // means no proxy.
            if (parsedDomain.isEmpty() && parsedPort != 0 || !parsedDomain.isEmpty() && parsedPort == 0) {
                throw ProxyConfigException.forProxyHostAndPortRequired();
            }

            // The change is detected before assignment, so repeating the current values neither
            // saves nor logs.
            configChanged |= (!parsedDomain.equals(proxyHost) || parsedPort != proxyPort);
        }

        if (user != null && password != null) {
            // Credentials are checked against the address as it stands after the block above, so
            // one call can set the address and credentials together. User and password must also
            // be both set or both empty.
            if ((!user.isEmpty() || !password.isEmpty()) && (parsedDomain.isEmpty() || parsedPort == 0)) {
                throw ProxyConfigException.forProxyCredentialsWithoutAddress();
            } else if (user.isEmpty() && !password.isEmpty() || (!user.isEmpty()) && password.isEmpty()) {
                throw ProxyConfigException.forProxyUserAndPasswordRequired();
            }

            configChanged |= (!user.equals(proxyUser) || !password.equals(proxyPassword));

            proxyUser = user;
            proxyPassword = password;
        }

        proxyHost = parsedDomain;
        proxyPort = parsedPort;

        // if anything changed - update the credentials
        if (configChanged) {
            savePrivateProperties();
            logGlobalProxy();

            return true;
        }

        return false;
    }

    public boolean setOnPremProxy(String nodeId, OnPremProxySettings onPremProxySettings) {
        if (onPremSettings.putProxySettings(nodeId, onPremProxySettings)) {
            // proxy settings data updated
            savePrivateUserConfig();
            return true;
        }
        return false;
    }

    public boolean setJobSourceProxy(String nodeId, JobSourceProxySettings jobSourceProxySettings) {
        if (fileSyncSources.putProxySettings(nodeId, jobSourceProxySettings)) {
            // proxy settings data updated
            savePrivateUserConfig();
            return true;
        }
        return false;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * A port of 0 means none and is returned as empty, which loadPrivateProperties reads back as
     * no proxy.
     */
    public String getProxyPort() {
        return proxyPort == 0 ? "" : String.valueOf(proxyPort);
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public ProxyConfig getGlobalProxy() {
        if (proxyHost.isEmpty() || proxyPort == 0) return ProxyConfig.none();

        // Credentials are passed on only when user and password are both non-empty; otherwise the
        // proxy is used without them.
        if (proxyUser.isEmpty() || proxyPassword.isEmpty()) {
            return new ProxyConfig(proxyHost, proxyPort, null, null);
        }

        return new ProxyConfig(proxyHost, proxyPort, proxyUser, proxyPassword);
    }

    public OnPremProxySettings getOnPremProxy(String nodeId) {
        // Nodes without their own settings fall back to the shared UseGlobalProxySettings
        // instance.
        return onPremSettings.getProxySettings(nodeId).orElse(new UseGlobalProxySettings());
    }

    public Map<String, OnPremProxySettings> getOnPremProxies() {
        // The LinkedHashMap keeps the registry's entry order. Entries without settings map to
        // UseGlobalProxySettings.
        return onPremSettings.proxySettingsEntries()
                .collect(LinkedHashMap::new, (accum, entry) -> {
                    var props = entry.getValue().orElse(new UseGlobalProxySettings());
                    accum.put(entry.getKey(), props);
                }, HashMap::putAll);
    }

    public JobSourceProxySettings getJobSourceProxy(String nodeId) {
        // Unlike on-prem nodes, each call without stored settings builds a new UseGlobalSettings.
        return fileSyncSources.getProxySettings(nodeId).orElseGet(UseGlobalSettings::new);
    }

    public Map<String, JobSourceProxySettings> getJobSourceProxies() {
        return fileSyncSources.proxySettingsEntries()
                .collect(LinkedHashMap::new, (accum, entry) -> {
                    var props = entry.getValue().orElseGet(UseGlobalSettings::new);
                    accum.put(entry.getKey(), props);
                }, HashMap::putAll);
    }

    private void logGlobalProxy() {
        if (proxyHost.isEmpty() || proxyPort == 0) {
            systemLogger.info("[PROXY] Not using any global proxy");
        } else if (proxyUser.isEmpty() || proxyPassword.isEmpty()) {
            systemLogger.info("[PROXY] Using global proxy host {} and port {} (no credentials)", proxyHost, proxyPort);
        } else {
            systemLogger.info("[PROXY] Using global proxy host {} and port {} (with credentials for user {})", proxyHost, proxyPort, proxyUser);
        }
    }

    private void migrateProxyFromSystemProperties() {
        // we should check the system properties to see if there is an old proxy
        // configuration to migrate
        if (SystemProxyProperties.hasProxyProperties()) {
            systemLogger.info("[PROXY-MIGRATION] Migrating proxy");

            // We migrate the system properties settings only if no existing settings are applied.
            // otherwise, use the new settings and remove the from the system properties
            if (!getGlobalProxy().isConfigured()) {
                // use the system property to set the new global values
                final String proxyHostSystemProperty = SystemProxyProperties.get("proxyHost");
                final String proxyPortSystemProperty = SystemProxyProperties.get("proxyPort");
                final String proxyUserSystemProperty = SystemProxyProperties.get("proxyUser");
                final String proxyPasswordSystemProperty = SystemProxyProperties.get("proxyPassword");

                systemLogger.info("[PROXY-MIGRATION] Overwriting proxy using previously set system properties - {}:{}",
                        proxyHostSystemProperty, proxyPortSystemProperty);
                try {
                    // This branch runs only when no proxy is configured. setGlobalProxy saves and
                    // logs when the values differ, and an invalid value leaves the proxy unset.
                    setGlobalProxy(
                            proxyHostSystemProperty,
                            proxyPortSystemProperty,
                            proxyUserSystemProperty,
                            proxyPasswordSystemProperty);
                } catch (ProxyConfigException e) {
                    systemLogger.error("[PROXY-MIGRATION] Error migrating proxy. Setting back to using no proxy.", e);
                }
            }

            try {
                systemLogger.info("[PROXY-MIGRATION] Removing proxy settings from installation config file");
                VmOptionsEditor.removeJavaOptions();
            } catch (IOException e) {
                systemLogger.error("[PROXY-MIGRATION] Could not remove old proxy configuration", e);
            } finally {
                // clear the system properties so that no migrations take place again
                systemLogger.info("[PROXY-MIGRATION] Removing proxy system properties");
                SystemProxyProperties.clear();
            }
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Change the log level, depending on whether we are in development mode.
     *
     * @param debugMode  debug mode enabled ?
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        var fallbackLevel = devMode ? defaultLogLevel : Level.INFO;
        setLogLevel(debugMode ? Level.DEBUG : fallbackLevel);
        savePublicUserConfig();
    }

    public void setDebugS3Mode(boolean debugS3Mode) {
        // The flag is static on S3Routes and shared by every instance. The public config reads it
        // from there when saving.
        S3Routes.debugEnabled = debugS3Mode;
        savePublicUserConfig();
    }

    public void setMaxLatenciesLogSize(long sizeBytes) {
        maxLatenciesLogSize = sizeBytes;
        savePublicUserConfig();
    }

    public long getFragmentsGcMaxDbSize() {
        return fragmentsGcMaxDbSize;
    }

    public void setFragmentsGcMaxDbSize(long fragmentsGcMaxDbSize) {
        this.fragmentsGcMaxDbSize = fragmentsGcMaxDbSize;
        savePublicUserConfig();
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public boolean isSessionLocked() {
        return sessionLocked;
    }

    public void setSessionLocked(boolean sessionLocked) {
        this.sessionLocked = sessionLocked;
        savePrivateUserConfig();
    }

    public boolean isEncryptCache() {
        return encryptCache;
    }

    public void setEncryptCache(boolean encryptCache) {
        this.encryptCache = encryptCache;
        savePrivateUserConfig();
    }

    public OnPremNodeRegistry getOnPremSettings() {
        return onPremSettings;
    }

    public boolean isS3SslEnabled() {
        return s3SslEnabled;
    }

    public void setS3SslEnabled(boolean s3SslEnabled) {
        this.s3SslEnabled = s3SslEnabled;
        savePublicUserConfig();
    }

    public boolean isS3BucketManaged() {
        return s3BucketManaged;
    }

    public void setS3BucketManaged(boolean s3BucketManaged) {
        this.s3BucketManaged = s3BucketManaged;
        savePublicUserConfig();
    }

    public int getS3ServerInstances() {
        return s3ServerInstances;
    }

    public int getS3Port() {
        return PortConfig.devAdjustedPort(s3Port);
    }

    public void setS3Port(int port) {
        s3Port = port;
        savePublicUserConfig();
    }

    public void setPrefetchBlocks(int prefetchBlocks) {
        this.prefetchBlocks = prefetchBlocks;
        savePublicUserConfig();
    }

    public int getPrefetchBlocks() {
        return prefetchBlocks;
    }

    public boolean isS3ReuseRetryData() {
        return s3ReuseRetryData;
    }

    public String getSmbJobSourceTimeout() {
        return smbJobSourceTimeout;
    }

    public long getMaxLatenciesLogSize() {
        return maxLatenciesLogSize;
    }

    public FileSyncSourceRegistry getFileSyncSources() {
        return fileSyncSources;
    }

    public String getLocalSourceId() {
        return localSourceId;
    }

    public void setLocalSourceId(String localSourceId) {
        this.localSourceId = localSourceId;
    }

    public List<CacheDescriptor> getCacheDisks() {
        return cacheDisks;
    }

    private CacheDescriptor findCacheDisk(String id) {
        // Returns null when no descriptor has the id, and the setters below then do nothing. With
        // duplicate ids, any matching descriptor may be returned.
        return cacheDisks.stream().filter(cacheDisk -> cacheDisk.getId().equals(id)).findAny().orElse(null);
    }

    /**
     * Cache disk changes are kept in memory only and reach disk with the next
     * savePrivateUserConfig. Duplicate ids are not rejected.
     */
    public void addCacheDisk(String id, CacheDiskLocation location, CacheState state, long capacity, boolean enabled) {
        CacheDescriptor cacheDisk = new CacheDescriptor(id, location, state, capacity, enabled);
        cacheDisks.add(cacheDisk);
    }

    public void addCacheDisk(String id, CacheDiskLocation location, CacheState state, long capacity) {
        CacheDescriptor cacheDisk = new CacheDescriptor(id, location, state, capacity);
        cacheDisks.add(cacheDisk);
    }

    public void removeCacheDisk(String id) {
        cacheDisks.removeIf(cacheDisk -> cacheDisk.getId().equals(id));
    }

    public void setCacheDiskState(String id, CacheState state) {
        CacheDescriptor cacheDisk = findCacheDisk(id);
        if (cacheDisk != null) {
            cacheDisk.setState(state);
        }
    }

    public void setCacheDiskCapacity(String id, long capacity) {
        CacheDescriptor cacheDisk = findCacheDisk(id);
        if (cacheDisk != null) {
            cacheDisk.setCapacity(capacity);
        }
    }

    /**
     * The replacement keeps the state, capacity and enabled flag, and it ends up at the end of the
     * list.
     */
    public void setCacheDiskLocation(String id, CacheDiskLocation location) {
        CacheDescriptor cacheDisk = findCacheDisk(id);
        if (cacheDisk != null) {
            // the location is fixed per descriptor, so it is replaced by a new one
            cacheDisks.remove(cacheDisk);
            cacheDisks.add(new CacheDescriptor(id, location, cacheDisk.getState(), cacheDisk.getCapacity(),
                    cacheDisk.getEnabled()));
        }
    }

    public int getCacheFolderLevels() {
        return cacheFolderLevels;
    }

    public void setCacheFolderLevels(int newCacheFolderLevels) {
        this.cacheFolderLevels = newCacheFolderLevels;
        savePrivateUserConfig();
    }

    public boolean isAggregateBlocksUploaded() {
        return aggregateBlocksUploaded;
    }

    public void setAggregateBlocksUploaded(boolean aggregateBlocksUploaded) {
        this.aggregateBlocksUploaded = aggregateBlocksUploaded;
        savePrivateUserConfig();
    }

    public int getAggregationsInFragment() {
        return aggregationsInFragment;
    }

    public void setAggregationsInFragment(int newAggregationsInFragment) {
        // Clamped to 10000..30000 here, whereas a value read from the private config is taken as
        // stored.
        this.aggregationsInFragment = Math.clamp(newAggregationsInFragment, 10000, 30000);
        savePrivateUserConfig();
    }

    public Map<String, Integer> getAggregationSizes() {
        return aggregationSizes;
    }

    public int getAggregationSize(String bucket) {
        // Buckets without an entry use 8448000.
        return Objects.requireNonNullElse(aggregationSizes.get(bucket), 8448000);
    }

    public void setAggregationSize(String bucket, int value) {
        // Only buckets already in the map are updated; an unknown bucket is ignored, though the
        // config is still saved. The value is clamped to 2097152..10485760.
        aggregationSizes.computeIfPresent(bucket, (bucket1, size) -> Math.clamp(value, 2097152, 10485760));
        savePrivateUserConfig();
    }

    public Map<String, Integer> getAggregationMaxBlockSizes() {
        return aggregationMaxBlockSizes;
    }

    public int getAggregationMaxBlockSize(String bucket) {
        // Buckets without an entry use 4224000.
        return Objects.requireNonNullElse(aggregationMaxBlockSizes.get(bucket), 4224000);
    }

    public void setAggregationMaxBlockSize(String bucket, int value) {
        // Only existing buckets are updated, with the value clamped to 512000..8388608.
        aggregationMaxBlockSizes.computeIfPresent(bucket, (bucket1, size) -> Math.clamp(value, 512000, 8388608));
        savePrivateUserConfig();
    }

    public int getAggregationUploadWait() {
        return aggregationUploadWait;
    }

    public void setAggregationUploadWait(int newAggregationUploadWait) {
        // Clamped to 0..60000.
        this.aggregationUploadWait = Math.clamp(newAggregationUploadWait,
                0, 60000);
        savePrivateUserConfig();
    }

    public SequencedSet<String> getSettingsNames() {
        return fileExtensionsConfig.getFileExtensions().getExtensions();
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path read from the app's own configuration file in its data folder")
    private void loadAppProperties() {
        Path settingsPath = AppDirs.getLocalConfigDir();
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);
            File f = settingsPath.resolve(propertiesFileName).toFile();

            // A first run writes the field defaults, including the timestamp machine id. Only a
            // failed read replaces it with defaultMachineId.
            if (!f.exists()) {
                saveAppProperties();
                systemLogger.info("Default Kelvora properties created");
            } else {
                byte[] encodedFile = Files.readAllBytes(f.toPath());
                ObjectNode currentSettings = (ObjectNode) jsonMapper.readTree(encodedFile);

                // Update the version (for now not used)
                currentSettings.get("version").asText();

                // The version value is unused, but reading it above makes a missing version key
                // throw into the catch. The worker count is at least minWorkers even when the file
                // stores less.
                JsonNode nWorkers = currentSettings.get("numOfObjStorageDataParallelWorkers");
                workers = Math.max(nWorkers != null ? nWorkers.asInt(defaultWorkers) : defaultWorkers, minWorkers);

                JsonNode nPreWorkerRatio = currentSettings.get("ratioOfObjStorageDataParallelPreWorkers");
                // Both ratios are at least 1.0, so workers / ratio never exceeds workers and never
                // divides by zero.
                preWorkerRatio = Math.max(nPreWorkerRatio != null ? nPreWorkerRatio.asDouble(defaultPreRatio) : defaultPreRatio, minRatioCount);

                JsonNode nMemoryWorkers = currentSettings.get("ratioOfObjStorageDataParallelMemoryGB");
                memoryRatio = Math.max(nMemoryWorkers != null ? nMemoryWorkers.asDouble(defaultMemoryRatioGb) : defaultMemoryRatioGb, minRatioCount);

                // preWorkers is recomputed here; the numOfObjStorageDataParallelPreWorkers key is
                // written but never read. Example: 25 workers at ratio 10.0 give 2.
                preWorkers = (int) Math.max(workers / preWorkerRatio, 1);

                JsonNode nActionThreads = currentSettings.get("dataSyncActionThreads");
                if (nActionThreads != null) {
                    // asInt falls back to the default only when the node cannot be read as a
                    // number, and the result is then clamped.
                    actionThreads = Math.clamp(nActionThreads.asInt(0), 0, maxActionThreads);
                } else {
                    actionThreads = 0;
                }

                JsonNode nReadBufferSize = currentSettings.get("dataSyncReadBufferSize");
                if (nReadBufferSize != null) {
                    readBufferSize = Math.clamp(nReadBufferSize.asInt(defaultReadBufferSize), minReadBufferSize, maxReadBufferSize);
                } else {
                    readBufferSize = defaultReadBufferSize;
                }

                JsonNode nLogMaxSize = currentSettings.get("logMaxSize");
                if (nLogMaxSize != null) {
                    logMaxSize = Math.clamp(nLogMaxSize.asLong(defaultLogSize), minLogSize, maxLogSize);
                } else {
                    logMaxSize = defaultLogSize;
                }

                // durabilityDB and machineId are required. When either is missing, the catch
                // assigns a new machine id and rewrites the file with the values read so far.
                durabilityDbPath = Paths.get(currentSettings.get("durabilityDB").asText());
                machineId = currentSettings.get("machineId").asText();
                systemLogger.info("Kelvora properties read from disk");
            }
        } catch (Exception e) {
            systemLogger.error("Cannot read kelvora properties", e);

            // set default parameters
            machineId = defaultMachineId();
            saveAppProperties();
        }
    }

    public void saveAppProperties() {

        // First creating any folders
        Path settingsPath = AppDirs.getLocalConfigDir();
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);

            File f = settingsPath.resolve(propertiesFileName).toFile();

            ObjectNode root = JsonNodeFactory.instance.objectNode();
            root.put("version", AppVersion.VERSION);
            root.put("numOfObjStorageDataParallelWorkers", workers);
            // Written for reference only; loadAppProperties recomputes this value.
            root.put("numOfObjStorageDataParallelPreWorkers", preWorkers);
            root.put("ratioOfObjStorageDataParallelMemoryGB", memoryRatio);
            root.put("ratioOfObjStorageDataParallelPreWorkers", preWorkerRatio);
            root.put("dataSyncActionThreads", actionThreads);
            root.put("dataSyncReadBufferSize", readBufferSize);
            root.put("logMaxSize", logMaxSize);

            root.put("durabilityDB", durabilityDbPath.toString());
            root.put("machineId",machineId);

            byte[] fJson = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
            // Write the actual properties file to disk
            Files.write(f.toPath(), fJson);
        } catch (Exception e) {
            systemLogger.error("Cannot write kelvora properties config", e);
        }
    }

    /**
     * This configuration will be loaded and saved even if we are not logged in
     * It should be kept to minimum
     */
    @SuppressWarnings("DataFlowIssue")
    private void loadPrivateProperties() {
        Path settingsPath = AppDirs.getLocalConfigDir();
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);

            // the saved config file never changes path after it is created
            File f = settingsPath.resolve(privatePropertiesFileName).toFile();

            if (!f.exists()) {
                savePrivateProperties();
                systemLogger.info("Default global private Kelvora properties created");
            } else {
                // An existing file cannot be read without its key. This throws into the catch,
                // which writes a new file with a newly generated key and no proxy.
                SecretKey key = GlobalSecretKeyStore.getInstance().getSecretKey();
                if (key == null) {
                    throw new IllegalStateException("Missing secret key for existing config file");
                }

                byte[] encryptedConfig = Files.readAllBytes(f.toPath());
                // NOTE: it is possible this will throw a JsonProcessingException, as the File exists but the
                // secret key was changed (e.g. the user has uninstalled and reinstalled the app )
                // In that case, the exception will be handled and the file will get overridden when saved
                byte[] config = GlobalSecretKeyStore.decryptWithKey(key, encryptedConfig);

                ObjectNode privateConfig = (ObjectNode) jsonMapper.readTree(config);

                JsonNode nProxyHost = privateConfig.get("proxyHost");
                JsonNode nProxyPort = privateConfig.get("proxyPort");

                // Host and port are taken only together. An invalid value logs a warning and falls
                // back to no proxy without failing the rest of the load.
                if (nProxyHost == null || nProxyHost.asText().isEmpty() || nProxyPort == null || nProxyPort.asText().isEmpty()) {
                    // if either of these is missing, use no proxy
                    proxyHost = "";
                    proxyPort = 0;
                } else {
                    try {
                        proxyHost = NetworkValidator.validateDomain(nProxyHost.asText());
                        proxyPort = NetworkValidator.parsePort(nProxyPort.asText(), "global proxy");
                    } catch (IllegalArgumentException e) {
                        systemLogger.warn("Illegal proxy settings read from config: {}", e.getMessage());
                        proxyHost = "";
                        proxyPort = 0;
                    }
                }

                JsonNode nProxyUser = privateConfig.get("proxyUser");
                JsonNode nProxyPassword = privateConfig.get("proxyPassword");

                // Credentials are kept only when both are non-empty, matching what getGlobalProxy
                // hands out.
                if (nProxyUser == null || nProxyUser.asText().isEmpty() || nProxyPassword == null || nProxyPassword.asText().isEmpty()) {
                    proxyUser = "";
                    proxyPassword = "";
                } else {
                    // only set the values read here if they are not empty
                    proxyUser = nProxyUser.asText();
                    proxyPassword = nProxyPassword.asText();
                }

                systemLogger.info("Global private properties read from disk");
            }
        } catch (Exception e) {
            systemLogger.error("Cannot read global private properties", e);

            // set default settings
            savePrivateProperties();
        }
    }

    /**
     * This configuration will be loaded and saved even if we are not logged in.
     * It should be kept to minimum; it holds the global proxy settings.
     */
    public void savePrivateProperties() {
        Path settingsPath = AppDirs.getLocalConfigDir();
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);

            // the saved config file never changes path after it is created
            File f = settingsPath.resolve(privatePropertiesFileName).toFile();

            ObjectNode configNode = JsonNodeFactory.instance.objectNode();

            // proxy settings
            configNode.put("proxyHost", this.getProxyHost());
            configNode.put("proxyPort", this.getProxyPort());
            configNode.put("proxyUser", this.getProxyUser());
            configNode.put("proxyPassword", this.getProxyPassword());

            byte[] fJson = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(configNode);
            // encrypt the config file
            byte[] encryptedConfig = GlobalSecretKeyStore.encryptWithKey(getOrCreateSecretKey(), fJson);

            // write the actual private config file to disk
            Files.write(f.toPath(), encryptedConfig);
        } catch (Exception e) {
            systemLogger.error("Cannot write global private properties config", e);
        }
    }

    /**
     * Generates and stores a key only when the key store has none.
     */
    private SecretKey getOrCreateSecretKey() {
        SecretKey key = GlobalSecretKeyStore.getInstance().getSecretKey();

        if (key == null) {
            key = GlobalSecretKeyStore.generateKey();
            GlobalSecretKeyStore.getInstance().storeSecretKey(key);
        }

        return key;
    }

    private void loadUserSettings() {
        Path settingsPath = AppDirs.getCustomSettingsDir();
        // Directory creation is outside the try, so anything it throws is not caught here. Read
        // failures instead overwrite the file with the current settings.
        AppDirs.ensureDirectory(settingsPath);
        Path f = settingsPath.resolve(settingsFileName);
        try {
            if (!Files.exists(f)) {
                saveUserSettings();
                systemLogger.info("Default user custom settings created");
            } else {
                try (InputStream s = Files.newInputStream(f)) {
                    fileExtensionsConfig = FileExtensionsConfig.getMapper().readValue(s, FileExtensionsConfig.class);
                }
                systemLogger.info("User custom settings read from disk");
            }
        } catch (Exception e) {
            systemLogger.error("Cannot read user custom settings", e);
            saveUserSettings();
        }
    }

    private void saveUserSettings() {
        Path settingsPath = AppDirs.getCustomSettingsDir();
        AppDirs.ensureDirectory(settingsPath);
        Path f = settingsPath.resolve(settingsFileName);
        try (OutputStream s = Files.newOutputStream(f)) {
            FileExtensionsConfig.getMapper().writeValue(s, fileExtensionsConfig);
        } catch (IOException e) {
            systemLogger.error("Cannot write user custom settings", e);
        }
    }

    @SuppressWarnings("DataFlowIssue")
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path read from the app's own configuration file in its data folder")
    private boolean loadPublicUserConfig() {
        Path settingsPath = AppDirs.getConfigDir();
        ObjectMapper localMapper = jsonMapper;
        boolean result = false;
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);
            File f = settingsPath.resolve(publicConfigFileName).toFile();
            if (!f.exists()) {
                savePublicUserConfig();
                systemLogger.info("Default user public config created");
            } else {
                byte[] encodedFile = Files.readAllBytes(f.toPath());
                ObjectNode currentSettings = (ObjectNode) localMapper.readTree(encodedFile);

                // update the version (for now not used)
                currentSettings.get("version").asText();

                // Keys read with get() and no null check are required. A missing one throws, and
                // the catch rewrites the file from the values loaded so far plus field defaults.
                fileSystemInterfaceEnabled = currentSettings.get("fileSystemInterfaceEnabled").asBoolean();
                s3InterfaceEnabled = currentSettings.get("s3InterfaceEnabled").asBoolean();
                // per-volume configuration
                JsonNode s3Ports = currentSettings.get("s3Ports");
                // Each stored volume port is registered with the S3 service before the global port
                // is read.
                for (JsonNode s3Node : s3Ports) {
                    String volume = s3Node.get("volume").asText();
                    int port = s3Node.get("port").asInt();
                    s3PortRegistry.setPort(volume, port);
                }
                s3Port = currentSettings.get("s3Port").asInt();

                s3Domains = currentSettings.get("s3Domains").asText();
                s3BucketManaged = currentSettings.get("s3BucketManaged").asBoolean();
                s3SslEnabled = currentSettings.get("s3SslEnabled").asBoolean();
                s3ServerInstances = currentSettings.get("s3NumOfServerInstances").asInt();

                JsonNode volumeAccessibilityNode = currentSettings.get("volumeAccessibility");
                // alter a previously saved config file
                volumeAccessibility.loadFrom(volumeAccessibilityNode, localMapper);

                // conditionally alter the volumes of the config
                volumeAccessibility.forEachVolume((volume, volumeConfig) -> {
                    // The bypass flag is reset only when the evaluator gives a definite answer. A
                    // null result keeps the bypass that was stored.
                    if (!volumeConfig.getAirGapSchedule().isEmpty()) {
                        Boolean scheduleNow = ScheduleEvaluator.isScheduledNow(volumeConfig.getAirGapSchedule());
                        if (scheduleNow != null) {
                            volumeConfig.setBypassFileSystemAccess(!scheduleNow); // bypass = inverse of scheduled
                        }
                    }
                });

                mountPointPath = Paths.get(currentSettings.get("mountPoint").asText());

                linuxAllowOther = currentSettings.get("linuxAllowOther").asBoolean();

                fragmentsGcMaxDbSize = ByteSizes.parseSize(currentSettings.get("fragmentsGCMaxDBSize").asText());

                downloadThrottle = currentSettings.get("downloadThrottle").asLong();
                if (currentSettings.has("downloadThrottleSchedule")) {
                    downloadThrottleSchedule = localMapper.convertValue(
                            currentSettings.get("downloadThrottleSchedule"),
                            new TypeReference<Map<String, List<ScheduleEntry>>>() {}
                    );
                }
                uploadThrottle = currentSettings.get("uploadThrottle").asLong();
                if (currentSettings.has("uploadThrottleSchedule")) {
                    uploadThrottleSchedule = localMapper.convertValue(
                            currentSettings.get("uploadThrottleSchedule"),
                            new TypeReference<Map<String, List<ScheduleEntry>>>() {}
                    );
                }
                debugMode = currentSettings.get("debugMode").asBoolean();
                var fallbackLevel = devMode ? defaultLogLevel : Level.INFO;
                setLogLevel(debugMode ? Level.DEBUG : fallbackLevel);
                // An S3 debug flag that is already on is kept. The stored value can only turn it
                // on here.
                if (!S3Routes.debugEnabled) {
                    S3Routes.debugEnabled = currentSettings.get("debugS3Mode").asBoolean();
                }
                // A mount point whose parent directory is missing falls back to the default
                // location. The fallback is written on the next save of the public config.
                Path mountPointParent = mountPointPath.getParent();
                if (!mountPointParent.toFile().exists()) {
                    // The file system is not mounted or does not exist (on Linux)
                    systemLogger.warn("Unreachable mount-point parent '{}'. Using default one", mountPointParent);
                    mountPointPath = AppDirs.getHomeProfileDir();
                }

                // The keys below are optional. A missing one gets its default and sets result, so
                // initSession writes it back.
                JsonNode nPrefetchBlocks = currentSettings.get("prefetchBlocks");
                if (nPrefetchBlocks != null && nPrefetchBlocks.isNumber()) {
                    prefetchBlocks = nPrefetchBlocks.asInt();
                } else {
                    prefetchBlocks = 8;
                    result = true;
                }

                JsonNode nS3ReuseRetryData = currentSettings.get("s3ReuseRetryData");
                if (nS3ReuseRetryData == null) {
                    s3ReuseRetryData = false;
                    result = true;
                } else {
                    s3ReuseRetryData = nS3ReuseRetryData.asBoolean();
                }

                JsonNode nSmbJobSourceTimeout = currentSettings.get("smbJobSourceTimeout");
                if (nSmbJobSourceTimeout == null || nSmbJobSourceTimeout.isNull()) {
                    smbJobSourceTimeout = "300000";
                    result = true;
                } else {
                    smbJobSourceTimeout = nSmbJobSourceTimeout.asText();
                }

                JsonNode nMaxLatenciesLogSize = currentSettings.get("maxLatenciesLogSize");
                if (nMaxLatenciesLogSize == null || nMaxLatenciesLogSize.isNull()) {
                    maxLatenciesLogSize = 2_147_483_648L;
                    result = true;
                } else {
                    maxLatenciesLogSize = nMaxLatenciesLogSize.asLong();
                }

                systemLogger.info("User public configuration read from disk");
            }
        } catch (Exception e) {
            systemLogger.error("Cannot read user public config", e);

            // set default settings
            savePublicUserConfig();
        }

        return result;
    }

    public void savePublicUserConfig() {
        Path settingsPath = AppDirs.getConfigDir();
        ObjectMapper localMapper = jsonMapper;
        try {
            // first creating any folders
            AppDirs.ensureDirectory(settingsPath);

            File f = settingsPath.resolve(publicConfigFileName).toFile();

            ObjectNode root = JsonNodeFactory.instance.objectNode();

            root.put("version", AppVersion.VERSION);

            // Basic info
            root.put("fileSystemInterfaceEnabled", fileSystemInterfaceEnabled);
            root.put("s3InterfaceEnabled", s3InterfaceEnabled);

            // per-volume port configuration
            ArrayNode s3Ports = root.putArray("s3Ports");
            for (String name : s3PortRegistry.getVolumeNames()) {
                int port = s3PortRegistry.getPort(name);
                ObjectNode volNode = s3Ports.addObject();
                volNode.put("volume", name);
                volNode.put("port", port);
            }

            root.put("s3Port", s3Port);
            root.put("s3Domains", s3Domains);
            root.put("s3BucketManaged", s3BucketManaged);
            root.put("s3SslEnabled", s3SslEnabled);
            root.put("s3NumOfServerInstances", s3ServerInstances);

            root.set("volumeAccessibility", volumeAccessibility.toJsonTree(localMapper));

            // more info
            root.put("mountPoint", mountPointPath.toString());
            root.put("linuxAllowOther", linuxAllowOther);
            root.put("fragmentsGCMaxDBSize", ByteSizes.formatBytes(fragmentsGcMaxDbSize));
            root.set("downloadThrottleSchedule",localMapper.valueToTree(downloadThrottleSchedule));
            root.set("uploadThrottleSchedule",localMapper.valueToTree(uploadThrottleSchedule));
            root.put("downloadThrottle", downloadThrottle);
            root.put("uploadThrottle", uploadThrottle);
            // Stores the static S3Routes flag, so an enable from any source is persisted.
            root.put("debugS3Mode", S3Routes.debugEnabled);
            root.put("debugMode", debugMode);
            root.put("prefetchBlocks", prefetchBlocks);
            root.put("s3ReuseRetryData", s3ReuseRetryData);
            root.put("smbJobSourceTimeout", smbJobSourceTimeout);
            root.put("maxLatenciesLogSize", maxLatenciesLogSize);

            byte[] fJson = localMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);

            // write the actual properties file to disk
            Files.write(f.toPath(), fJson);
        } catch (Exception e) {
            systemLogger.error("Cannot write user public config", e);
        }
    }

    /**
     * The signature over the still-encrypted data is checked with the public key before decrypting
     * with the private key. A mismatch ends in an IOException rather than a partly read node.
     */
    public static JsonNode decryptNode(JsonNode json, KeyPair keyPair) throws IOException, InvalidKeyException {
        String data = json.get("data").asText();
        String signature = json.get("sign").asText();

        if (RsaCrypto.verifySignature(
                keyPair.getPublic(),
                Base64Codec.decodeBase64(signature),
                Base64Codec.decodeBase64(data))
        ) {
            byte[] result = RsaCrypto.decrypt(keyPair.getPrivate(), Base64Codec.decodeBase64(data));
            return jsonMapper.readTree(result);
        }

        throw new IOException("Cannot decrypt private node");
    }

    @SuppressWarnings("DataFlowIssue")
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path read from the app's own configuration file in its data folder")
    private boolean loadPrivateUserConfig() {
        Path settingsPath = AppDirs.getConfigDir();
        ObjectMapper localMapper = jsonMapper;
        // An AtomicBoolean, because the flag is also set from inside the lambda below.
        AtomicBoolean result = new AtomicBoolean(false);
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);

            File f = settingsPath.resolve(privateConfigFileName).toFile();

            if (!f.exists()) {
                savePrivateUserConfig();
                systemLogger.info("Default user private config created");
            } else {
                byte[] encodedFile = Files.readAllBytes(f.toPath());
                JsonNode privateConfig = localMapper.readTree(encodedFile);
                // The version lives in the unsigned outer object written by signNode, so it is
                // read before decryption. A missing version counts as older than 3.0.0 below.
                String version = privateConfig.has("version") ? privateConfig.get("version").asText() : null;

                // This fails without the key pair from initSession or with a different one. The
                // catch then rewrites the file from the in-memory values.
                JsonNode currentSettings = decryptNode(privateConfig, keyPair);

                encryptCache = currentSettings.get("encryptCache").asBoolean();

                // Each collection is cleared before loading, so a second load replaces rather than
                // merges.
                onPremSettings.clear();
                currentSettings.get("onPremNodes").fields().forEachRemaining(entry -> {
                    String id = entry.getKey();
                    try {
                        StorageEndpointConfig node = localMapper.treeToValue(entry.getValue(),
                                StorageEndpointConfig.class);
                        onPremSettings.putNode(id, node);

                        // if the version is pre-3.0.0, then we change the location and real bucket
                        if ((version == null || AppVersion.isBefore(version, "3.0.0")) && node.getType().equalsIgnoreCase("s3")) {
                            String oldLocation = node.getLocation();
                            node.setLocation(node.getRealBucket());
                            node.setRealBucket(oldLocation);

                            result.set(true);
                        }
                        systemLogger.info("Loading on-prem node {}", node);
                    } catch (Exception e) {
                        systemLogger.warn("On-prem configuration format problem ...");
                        result.set(true);
                    }
                });

                JsonNode onPremProxySettings = currentSettings.get("onPremNodesProxySettings");
                if (onPremProxySettings != null) {
                    onPremSettings.loadProxySettingsFromJson(onPremProxySettings, localMapper);
                }

                cacheDisks.clear();
                JsonNode nCacheDisks = currentSettings.get("cacheDisks");
                for (JsonNode cn : nCacheDisks) {
                    CacheDescriptor cd = localMapper.treeToValue(cn, CacheDescriptor.class);
                    cacheDisks.add(cd);
                    // A null SMB cache path becomes empty. result is not set, so the change
                    // reaches disk only with a later save.
                    if (cd.getLocation() instanceof SmbCacheDiskLocation smbCache && smbCache.getPath() == null) {
                        systemLogger.info("Migrating smb cache path from null to empty");
                        smbCache.setPath("");
                    }
                }

                fileSyncSources.clear();
                localSourceId = null;
                // local, FTP, SMB
                JsonNode nSources = currentSettings.get("fileSyncSourceDisk");
                // The older fileSyncSmbSources key is read only when the current key is absent.
                // Migrated sources are written under the current key by a later save.
                if (nSources != null) {
                    for (JsonNode sourceN : nSources) {
                        JobSource s = localMapper.treeToValue(sourceN, JobSource.class);

                        if (s instanceof SmbJobSource smbSource) {
                            // A source whose domain needs migrating is replaced by the migrated
                            // copy, and result triggers a rewrite.
                            Optional<SmbJobSource> migrateResult = smbSource.copyAsVersion();

                            if (migrateResult.isPresent()) {
                                s = migrateResult.get();
                                result.set(true);

                                systemLogger.info("[MIGRATION] Migrating data-synchronizer SMB source configuration '{}'" +
                                        " due to domain change ('{}' -> '{}')",
                                        s.getName(), smbSource.getDomain(), ((SmbJobSource) s).getDomain());
                            }
                        }

                        fileSyncSources.putSource(s.getId(), s);
                        // With several local sources, the last one read becomes localSourceId.
                        if (s.getType() == JobSourceType.LOCAL) {
                            localSourceId = s.getId();
                        }
                    }
                } else {
                    JsonNode oldNSources = currentSettings.get("fileSyncSmbSources");
                    if (oldNSources != null) {
                        systemLogger.info("[MIGRATION] Migrating old data-synchronizer SMB source configurations");
                        migrateSmbSources(oldNSources);
                    }
                }

                JsonNode proxySettingsNode = currentSettings.get("fileSyncSourceDiskProxySettings");
                if (proxySettingsNode != null) {
                    fileSyncSources.loadProxySettingsFromJson(proxySettingsNode, localMapper);
                }

                JsonNode certificates = currentSettings.get("certificates");
                systemLogger.info("Reading certificates from private configuration");
                OnPremNodes.getNodeStore().importCertificates((ArrayNode) certificates);

                JsonNode nAggregateBlocksUploaded = currentSettings.get("aggregateBlocksUploaded");
                if (nAggregateBlocksUploaded == null || !nAggregateBlocksUploaded.isBoolean()) {
                    aggregateBlocksUploaded = true; // default value
                    result.set(true);
                } else {
                    aggregateBlocksUploaded = nAggregateBlocksUploaded.asBoolean();
                }

                JsonNode nAggregationsInFragment = currentSettings.get("aggregationsInFragment");
                if (nAggregationsInFragment == null || !nAggregationsInFragment.isNumber()) {
                    aggregationsInFragment = 25_000; // default value
                    result.set(true);
                } else {
                    aggregationsInFragment = nAggregationsInFragment.asInt();
                }

                JsonNode nAggregationSize = currentSettings.get("aggregationSize");
                if (nAggregationSize == null || !nAggregationSize.isObject()) {
                    aggregationSizes = new ConcurrentHashMap<>(CacheLimits.SIZE_BY_AGE); // default value
                    result.set(true);
                } else {
                    // A stored map replaces the defaults entirely, and buckets missing from it
                    // fall back to the getter defaults.
                    aggregationSizes = localMapper.convertValue(nAggregationSize, new TypeReference<Map<String, Integer>>() {});
                }

                JsonNode nAggregationMaxBlockSize = currentSettings.get("aggregationMaxBlockSize");
                if (nAggregationMaxBlockSize == null || !nAggregationMaxBlockSize.isObject()) {
                    aggregationMaxBlockSizes = new ConcurrentHashMap<>(CacheLimits.SIZE_BY_AGE_SMALL); // default value
                    result.set(true);
                } else {
                    aggregationMaxBlockSizes = localMapper.convertValue(nAggregationMaxBlockSize, new TypeReference<Map<String, Integer>>() {});
                }

                JsonNode nAggregationUploadWait = currentSettings.get("aggregationUploadWait");
                if (nAggregationUploadWait == null || !nAggregationUploadWait.isNumber()) {
                    aggregationUploadWait = 200; // default value
                    result.set(true);
                } else {
                    aggregationUploadWait = nAggregationUploadWait.asInt();
                }

                JsonNode nSessionLocked = currentSettings.get("sessionLocked");
                if (nSessionLocked == null || !nSessionLocked.isBoolean()) {
                    sessionLocked = false; // default value
                    result.set(true);
                } else {
                    sessionLocked = nSessionLocked.asBoolean();
                }

                // Fresh installs never reach this branch and keep the field default of 3. Only
                // stored configurations without the key get 0.
                JsonNode nCacheFolderLevels = currentSettings.get("numOfCacheFolderLevels");
                if (nCacheFolderLevels == null || !nCacheFolderLevels.isNumber()) {
                    cacheFolderLevels = 0; // default value for configurations that do not store it
                    result.set(true);
                } else {
                    cacheFolderLevels = nCacheFolderLevels.asInt();
                }

                systemLogger.info("User private configuration read from disk");
            }
        } catch (Exception e) {
            systemLogger.error("Cannot read user private config", e);
            // set default settings
            savePrivateUserConfig();
        }

        return result.get();
    }

    private void migrateSmbSources(JsonNode oldNSources) {
        // migrate from SMB sources to job sources.
        // try to locate any source that is "the same activity"
        // and otherwise add a new one
        int counter = 0;
        for (JsonNode oldSmbSourceN : oldNSources) {
            String hostname = oldSmbSourceN.get("hostname").asText();
            String domain = oldSmbSourceN.get("domain").asText();
            String shareName = oldSmbSourceN.get("shareName").asText();
            String userName = oldSmbSourceN.get("userName").asText();
            String password = oldSmbSourceN.get("password").asText();

            // locate a job source with the same activity
            boolean exists = FileSyncUtils.findActiveSource(this, hostname, shareName) != null;

            // A legacy source is skipped when findActiveSource already finds one for the same
            // hostname and share. Skipped sources use no number, so new names run SMB 1, SMB 2 and
            // so on.
            if (!exists) {
                try {
                    String nodeId = CommonUtils.randomString(16);
                    // migrated SMB source name
                    String sourceName = "SMB %d".formatted(++counter);

                    // create an old data-synchronizer SMB source
                    SmbJobSource oldSmbSource = new SmbJobSource(nodeId, sourceName,
                            "Job SMB source", hostname, domain, shareName, userName, password, null);
                    // The migrated-domain copy is stored when there is one; otherwise the source
                    // as built is stored.
                    JobSource targetSource = oldSmbSource.copyAsVersion().orElse(oldSmbSource);

                    systemLogger.info("[MIGRATION] Creating new job SMB source '{}'", targetSource.getName());
                    fileSyncSources.putSource(targetSource.getId(), targetSource);

                } catch (FileSyncException e) {
                    systemLogger.error("[MIGRATION] Could not migrate job SMB source with hostname '{}' and share '{}'",
                            hostname, shareName, e);
                }
            }
        }
    }

    /**
     * The serialised node is encrypted with the public key, and the ciphertext is signed with the
     * private key. decryptNode checks in the reverse order, so both must use the same key pair.
     * Only data and sign are protected; version is stored in the clear.
     */
    public static ObjectNode signNode(JsonNode node, KeyPair keyPair) throws JsonProcessingException, InvalidKeyException, SignatureException {
        ObjectMapper localMapper = jsonMapper;

        byte[] configNode = localMapper.writeValueAsBytes(node);
        byte[] nodeData = RsaCrypto.encrypt(keyPair.getPublic(), configNode);
        // We need to sign the node to make sure that the config file was created by us
        // when it is decrypted during loading.
        byte[] signature = RsaCrypto.sign(keyPair.getPrivate(), nodeData);

        ObjectNode signedNode = localMapper.createObjectNode();
        signedNode.put("version", AppVersion.VERSION);
        signedNode.put("data", Base64Codec.encodeBase64(nodeData));
        signedNode.put("sign", Base64Codec.encodeBase64(signature));

        return signedNode;
    }

    public void savePrivateUserConfig() {
        Path settingsPath = AppDirs.getConfigDir();
        ObjectMapper localMapper = jsonMapper;
        try {
            // First creating any folders
            AppDirs.ensureDirectory(settingsPath);
            File f = settingsPath.resolve(privateConfigFileName).toFile();
            // First create the empty file
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    systemLogger.error("Cannot create private conf file");
                }
            }

            // keyPair is set only by initSession, and signNode below dereferences it.
            ObjectNode configNode = localMapper.createObjectNode();

            configNode.put("encryptCache", encryptCache);

            configNode.set("onPremNodes", onPremSettings.nodesToJson(localMapper));
            configNode.set("onPremNodesProxySettings", onPremSettings.proxySettingsToJson(localMapper));

            configNode.set("cacheDisks", localMapper.valueToTree(cacheDisks));
            configNode.set("fileSyncSourceDisk", fileSyncSources.sourcesToJson(localMapper));
            configNode.set("fileSyncSourceDiskProxySettings", fileSyncSources.proxySettingsToJson(localMapper));

            // store the certificates
            configNode.set("certificates", OnPremNodes.getNodeStore().exportCertificates());

            configNode.put("aggregateBlocksUploaded", aggregateBlocksUploaded);
            configNode.put("aggregationsInFragment", aggregationsInFragment);
            configNode.set("aggregationSize", localMapper.valueToTree(aggregationSizes));
            configNode.set("aggregationMaxBlockSize", localMapper.valueToTree(aggregationMaxBlockSizes));
            configNode.put("aggregationUploadWait", aggregationUploadWait);
            configNode.put("sessionLocked", sessionLocked);
            configNode.put("numOfCacheFolderLevels", cacheFolderLevels);

            // instead of directly storing the config node, we store a signed and encrypted json object
            ObjectNode root = signNode(configNode, keyPair);

            byte[] privateJson = localMapper.writeValueAsBytes(root);

            Files.write(f.toPath(), privateJson);
        } catch (IOException | InvalidKeyException | SignatureException e) {
            systemLogger.error("Cannot write user private config", e);
        }
    }

    /**
     * The OS serial number is preferred, with 8 random characters when none is available.
     */
    private static String defaultMachineId() {

        String serialNumber = OSUtil.getSerialNumber();
        if (serialNumber != null) {
            return serialNumber;
        }

        return CommonUtils.randomString(8);
    }

    public String formatStackTrace(StackTraceElement[] stackTrace) {
        //Creating a StringBuilder object
        StringBuilder sb = new StringBuilder();
        //Iterating over the StackTraceElements using for-each loop
        for(StackTraceElement ste : stackTrace) {
            //Appending the StackTraceElement
            sb.append(ste).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Helper method to log exceptions.
     * Will add additional data to the logged error, like the class
     * which generated the error and its stack trace.
     * Unless important but unreported errors, should not need to call this.
     */
    public void logException(String className, Throwable exception) {
        //Creating the stack trace
        StackTraceElement[] stackTrace = exception.getStackTrace();

        String stackTraceString = formatStackTrace(stackTrace);
        // A null exception message is logged as "no_message".
        logErrorDetails(className, exception.getClass().getSimpleName(),
                exception.getMessage() != null ? exception.getMessage() : "no_message", stackTraceString);
    }

    public void logError(String errorMessage) {
        StringBuilder sb = new StringBuilder();
        //Appending the data into the StringBuilder object
        appendHeader(sb);
        appendSection(sb, "error message", errorMessage);
        appendFooter(sb);

        // log the error the errors logger
        errorLogger.error(sb.toString());
    }

    public void logErrorDetails(String className, String exception, String errorMessage, String stackTraceString) {
        StringBuilder sb = new StringBuilder();
        //Appending the data into the StringBuilder object
        appendHeader(sb);

        appendSection(sb, "class name", className);
        appendSection(sb, "exception", exception);
        appendSection(sb, "error message", errorMessage);
        appendSection(sb, "stack trace", stackTraceString);

        appendFooter(sb);

        // log the error the errors logger
        errorLogger.error(sb.toString());
    }

    public void logFragmentDeleted(Fragment fragment, String message) {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb);
        //Appending the data into the StringBuilder object
        sb.append("[Fragment deleted - ").append(message).append("]");
        sb.append(System.lineSeparator());
        if (fragment != null) {
            sb.append(fragment);
        } else {
            sb.append("null, error");
        }
        sb.append(System.lineSeparator());
        appendFooter(sb);

        fragmentLogger.info(sb.toString());
    }

    public void logFragmentException(Fragment fragment, String message) {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb);
        //Appending the data into the StringBuilder object
        sb.append("[Fragment exception]");
        sb.append(System.lineSeparator());
        if (fragment != null) {
            sb.append(fragment);
        } else {
            sb.append("null, error");
        }
        sb.append(System.lineSeparator());
        sb.append(message);
        sb.append(System.lineSeparator());
        appendFooter(sb);

        fragmentLogger.error(sb.toString());
    }

    private void appendHeader(StringBuilder sb) {
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("############################################################");
        sb.append(System.lineSeparator());
        appendDate(sb);
    }

    private void appendDate(StringBuilder sb) {
        appendSection(sb, "date", LocalTimeUtil.formatDate(System.currentTimeMillis()));
    }

    private void appendSection(StringBuilder sb, String sectionName, String content) {
        sb.append("[").append(sectionName).append("]");
        sb.append(System.lineSeparator());
        sb.append(content);
        sb.append(System.lineSeparator());
    }

    private void appendFooter(StringBuilder sb) {
        sb.append("############################################################");
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
    }

    public VolumeConfigurations getVolumeAccessibility() {
        return volumeAccessibility;
    }

    /**
     * Volume names are matched exactly against the active list. The method returns container paths
     * and mount folders for the caller to clean up, and saves only when something was removed.
     */
    public List<String> removeUnusedVolumes(List<Volume> activeVolumes) {
        // The names are collected first, so the configuration is not changed while its entries are
        // being streamed.
        List<String> volumesToRemove =
                volumeAccessibility.getVolumeEntries().stream()
                        .map(Map.Entry::getKey)
                        .filter(volume -> activeVolumes.stream().noneMatch(activeVolume -> activeVolume.getName().equals(volume)))
                        .toList();

        if (volumesToRemove.isEmpty()) {
            return List.of();
        }

        // for each removed volume, return the mount points or container path to clean up
        List<String> mountPointsToRemove = new ArrayList<>();

        volumesToRemove.forEach(volume -> {
            // clear up the environment
            systemLogger.info("Removing unused volume accessibility for volume '{}'", volume);
            volumeAccessibility.getVolume(volume).ifPresent(accessibility -> {
                if (accessibility.isAsMountPoint() && accessibility.getMountPoint() != null) {
                    mountPointsToRemove.add(accessibility.getMountPoint());
                }
                if (!accessibility.isSkipDefaultMountPoint()) {
                    mountPointsToRemove.add(getMountPoint().resolve(accessibility.getName()).toString());
                }
            });

            volumeAccessibility.removeVolume(volume);
        });

        // save the changes made to the volume accessibility
        savePublicUserConfig();

        return mountPointsToRemove;
    }
}
