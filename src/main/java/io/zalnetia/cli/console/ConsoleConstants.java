/*
 * Holds the console's shared literals: limits and timings, group names, command words, and the
 * "--" options that CommandArgs parses and validates.
 */
package io.zalnetia.cli.console;

public class ConsoleConstants {
    public static final int maxCandidates = 100;

    public static final String prompt = ">";

    /**
     * timeoutMillis is declared long while the other timings are int. 5_000 is the literal 5000;
     * the underscore only groups digits.
     */
    public static final long timeoutMillis = 5_000;

    public static final int shortDelayMillis = 2_000;

    public static final int longDelayMillis = 10_000;

    public static final int pollMillis = 5_000;

    public static final int tickMillis = 1_000;

    public static final String emptyString = "";

    public static final String advancedGroup = "advanced";

    public static final String cacheGroup = "cache";

    public static final String trashGroup = "trash";

    public static final String rollbackGroup = "rollback";

    public static final String dataSyncGroup = "data-synchronizer";

    public static final String browseDataGroup = "browse-data";

    public static final String analyticsGroup = "analytics";

    public static final String fileSystemGroup = "file-system";

    public static final String s3ApiGroup = "s3-api";

    public static final String volumeGroup = "volume";

    public static final String onPremGroup = "on-prem";

    public static final String certificatesGroup = "certificates";

    /**
     * Command words carry no dashes, unlike options, so CommandArgs.parse rejects any of them that
     * appears at or after the offset it is given.
     */
    public static final String quitCommand = "quit";

    public static final String exitCommand = "exit";

    public static final String helpCommand = "help";

    public static final String listCommand = "list";

    public static final String setCommand = "set";

    public static final String editCommand = "edit";

    public static final String editSmbCommand = "edit-smb";

    public static final String cleanCommand = "clean";

    public static final String resizeCommand = "resize";

    public static final String recoverCommand = "recover";

    public static final String showCommand = "show";

    public static final String usageCommand = "usage";

    public static final String removeCommand = "remove";

    public static final String deleteCommand = "delete";

    public static final String progressCommand = "progress";

    public static final String historyCommand = "history";

    public static final String createCommand = "create";

    public static final String abortCommand = "abort";

    public static final String runCommand = "run";

    public static final String abortReconciliationCommand = "abort-reconciliation";

    public static final String runReconciliationCommand = "run-reconciliation";

    public static final String jobSourcesCommand = "job-sources";

    public static final String stopCommand = "stop";

    public static final String restartCommand = "restart";

    public static final String rehydrateCommand = "rehydrate";

    public static final String restoreCommand = "restore";

    public static final String downloadCommand = "download";

    public static final String exportLogsCommand = "export-logs";

    public static final String applyCommand = "apply";

    public static final String loginCommand = "login";

    public static final String logoutCommand = "logout";

    public static final String sessionCommand = "session";

    public static final String updateCommand = "update";

    public static final String versionCommand = "version";

    public static final String proxyCommand = "proxy";

    public static final String peersCommand = "peers";

    public static final String immutabilityCommand = "immutability";

    public static final String versioningCommand = "versioning";

    public static final String settingsCommand = "settings";

    public static final String throttlingCommand = "throttling";

    public static final String appVersionCommand = "app-version";

    public static final String enableWord = "enable";

    public static final String disableWord = "disable";

    public static final String airGapCommand = "air-gap";

    public static final String lockSessionCommand = "lock-session";

    public static final String unlockSessionCommand = "unlock-session";

    public static final String deleteTrashVersionsCommand = "delete-trash-versions";

    public static final String trashVersionsCommand = "trash-versions";

    public static final String deleteAllTrashVersionsCommand = "delete-all-trash-versions";

    /**
     * Built from the command word, giving "--delete-all-trash-versions", so renaming the command
     * also renames the flag.
     */
    public static final String deleteAllTrashVersionsFlag = "--" + deleteAllTrashVersionsCommand;

    public static final String aggregationWord = "aggregation";

    public static final String cacheTreeWord = "cache-tree";

    /**
     * Every option here starts with "--", which CommandArgs.parse requires of each token it reads;
     * an option spelled without it would be rejected as malformed.
     */
    public static final String jsonInputOption = "--json-input";

    public static final String jsonOutputOption = "--json-output";

    /**
     * pathOption takes a single value in CommandArgs, while pathsOption below it collects several.
     */
    public static final String pathOption = "--path";

    /**
     * pathsOption and versionsOption are the two options that CommandArgs collects into lists of
     * all following plain tokens, and its match on them ignores case.
     */
    public static final String pathsOption = "--paths";

    public static final String urlOption = "--url";

    /**
     * versionOption, unlike versionsOption, takes a single value in CommandArgs.
     */
    public static final String versionOption = "--version";

    public static final String versionsOption = "--versions";

    public static final String volumeOption = "--volume";

    public static final String cacheOption = "--cache";

    public static final String forceOption = "--force";

    public static final String recoveryCodeOption = "--recovery-code";

    public static final String systemMemoryOption = "--system-memory";

    public static final String maxMetadataSizeOption = "--max-metadata-size";

    public static final String cacheEncryptionOption = "--cache-encryption";

    public static final String dataParallelThreadsOption = "--data-parallel-threads";

    public static final String dataSyncActionWorkersOption = "--data-sync-action-workers";

    public static final String dataSyncReadBufferSizeOption = "--data-sync-read-buffer-size";

    public static final String dataPrefetchingOption = "--data-prefetching";

    public static final String systemDebugOption = "--system-debug";

    public static final String s3DebugOption = "--s3-debug";

    public static final String maxLatenciesLogsSizeOption = "--max-latencies-logs-size";

    public static final String maxLogSizeOption = "--max-log-size";

    public static final String dateOption = "--date";

    public static final String fromOption = "--from";

    public static final String toOption = "--to";

    public static final String nameOption = "--name";

    public static final String sizeOption = "--size";

    public static final String reportIdOption = "--report-id";

    public static final String actionIdOption = "--action-id";

    public static final String rollbackIdOption = "--rollback-id";

    public static final String successLogOption = "--success-log";

    public static final String errorLogOption = "--error-log";

    public static final String notBeforeOption = "--not-before";

    public static final String notAfterOption = "--not-after";

    public static final String jobRunResultOption = "--job-run-result";

    public static final String maxElementsOption = "--max-elements";

    public static final String markerOption = "--marker";

    public static final String prefixOption = "--prefix";

    public static final String notDeletedBeforeOption = "--not-deleted-before";

    public static final String notDeletedAfterOption = "--not-deleted-after";

    public static final String mergeFoldersOption = "--merge-folders";

    public static final String backwardsOption = "--backwards";

    public static final String cachedOption = "--cached";

    public static final String notCachedOption = "--not-cached";

    public static final String uploadingOption = "--uploading";

    /**
     * Camel case, unlike most options. CommandArgs.validate compares names exactly, so this must
     * be typed as --uploadEnqueued; the same holds for --downloadEnqueued.
     */
    public static final String uploadEnqueuedOption = "--uploadEnqueued";

    public static final String downloadingOption = "--downloading";

    public static final String downloadEnqueuedOption = "--downloadEnqueued";

    public static final String undoneOption = "--undone";

    public static final String inProgressOption = "--in-progress";

    public static final String completeOption = "--complete";

    public static final String immutableOption = "--immutable";

    public static final String immutableByActionOption = "--immutable-by-action";

    public static final String immutableByPolicyOption = "--immutable-by-policy";

    public static final String immutableByS3LockOption = "--immutable-by-s3-lock";

    /**
     * CommandArgs handles these three like any other option: followed by a plain token they take
     * it as their value, and otherwise they parse to true.
     */
    public static final String downloadFlag = "--download";

    public static final String rehydrateFlag = "--rehydrate";

    public static final String deleteFlag = "--delete";

    public static final String mountedAsDriveOption = "--mounted-as-drive";

    public static final String customMountingOption = "--custom-mounting";

    public static final String driveLetterOption = "--drive-letter";

    public static final String defaultFsMountPointOption = "--default-fs-mount-point";

    public static final String s3ApiOption = "--s3-api";

    public static final String fileSystemOption = "--file-system";

    public static final String mountPointOption = "--mount-point";

    public static final String mountNameOption = "--mount-name";

    public static final String enabledOption = "--enabled";

    public static final String setScheduleOption = "--set-schedule";

    public static final String clearScheduleOption = "--clear-schedule";

    public static final String showOption = "--show";

    public static final String allowOtherUsersOption = "--allow-other-users";

    public static final String setDefaultOption = "--set-default";

    public static final String clearDefaultOption = "--clear-default";

    public static final String clearAllOption = "--clear-all";

    public static final String bypassFsAclOption = "--bypass-fs-acl";

    public static final String statusOption = "--status";

    public static final String abortOption = "--abort";

    public static final String historyOption = "--history";

    /**
     * CommandArgs.parse tests for the literal "--ids" rather than this constant, so its comma
     * splitting is tied to this exact spelling.
     */
    public static final String idsOption = "--ids";

    public static final String idPageOption = "--id-page";

    public static final String hiddenOption = "--hidden";

    public static final String idealFragmentAggregationNumberOption = "--ideal-fragment-aggregation-number";

    public static final String idealAggregationSizeOption = "--ideal-aggregation-size";

    public static final String maxAggregableBlockSizeOption = "--max-aggregable-block-size";

    public static final String mrtOption = "--mrt";

    public static final String uploadWaitTimeOption = "--upload-wait-time";

    public static final String setMaxLevelOption = "--set-max-level";

    public static final String migrationStatusOption = "--migration-status";
}
