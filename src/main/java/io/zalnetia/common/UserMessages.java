/*
 * Holds the agent's user-facing sentences, labels and button captions as public static final
 * String fields, grouped under section comments. The class has no methods, instances or mutable
 * state, so nothing depends on call order. Many entries are java.util.Formatter patterns with %s,
 * %d or indexed %1$s/%2$s placeholders. The caller must supply one argument per placeholder, in
 * the order the sentence reads; the other entries are finished text used as they stand. Every
 * initializer made only of literals is a compile-time constant, so classes that read such a field
 * keep their own copy of its text and must be recompiled after an edit.
 */
package io.zalnetia.common;

/**
 * Information messages shown to users
 */
public class UserMessages {

	/**
	 * Has no placeholder and is not a sentence, so it is shown or inserted as is; passed as the
	 * argument of agentDownloadVersionFromUrl, it appears inside that message's single quotes.
	 */
	public static final String downloadsUrl = "https://vendor.example/downloads";

	//
	// ERROR messages
	//
	public static final String passwordChangeRequired = "Please, change your password in the platform";
	/**
	 * A finished sentence with no % sign, so it prints the same whether shown directly or passed
	 * through String.format. A literal percent added to any text that is formatted must be written
	 * as %%, or Formatter reads it as the start of a conversion and throws.
	 */
	public static final String appOutOfDate = "Your app is out-of-date. Please, perform update";
	public static final String invalidCredentials = "Invalid username or password";
	public static final String dbInitFailed = "Cannot initialize db. Please try to restart the storage agent";
	public static final String certListReadFailed = "Cannot read certificate list";
	/**
	 * One %s, printed between single quotes: formatting with "/data" gives "Path '/data' does not
	 * exist". A null argument prints as null, calling String.format with no argument throws
	 * MissingFormatArgumentException, and showing the text unformatted prints the %s literally.
	 */
	public static final String pathNotExist = "Path '%s' does not exist";
	/**
	 * Two %s placeholders filled in order: the first is the interface, the second the volume.
	 * Swapping the arguments swaps the names in the sentence without any error; formatting with
	 * "A" and "B" gives "Interface 'A' not configured in volume 'B'".
	 */
	public static final String interfaceNotConfigured = "Interface '%s' not configured in volume '%s'";
	/**
	 * The %s takes a size the caller has already turned into text, or any object whose toString
	 * gives the wanted form; no unit is added here, so a raw 1024 prints as "larger than 1024".
	 */
	public static final String cacheSizeTooLarge = "Current cache size is larger than %s. Please clean the cache location first";
	/**
	 * Same shape as the line above: the single %s is the free space, inserted after "Only" with no
	 * unit supplied by this text.
	 */
	public static final String diskSpaceTooFew = "Too few disk space. Only %s available";
	public static final String defaultCacheCannotBeRemoved = "Default cache location '%s' cannot be removed";
	public static final String cacheMountPointCreateFailed = "Cannot create cache location in mount-point";
	public static final String cacheDriveVolumeCreateFailed = "Cannot create cache location on a volume mounted as a drive";
	/**
	 * With the next line, states opposite rules for the two kinds of cache path: an SMB path must
	 * be relative and a local one absolute. Both are literals and carry wording only.
	 */
	public static final String cacheSmbPathAbsolute = "Cache smb path cannot be absolute";
	public static final String cacheLocalPathNotAbsolute = "Cache local path must be absolute";
	public static final String pathNotPhysicalNetworkDrive = "The path must be located on a physical or mounted network drive";
	/**
	 * Paired with cacheExistsOnDiskRecovering: both take the disk as their only %s, and the second
	 * adds the recovery note after the placeholder, so a caller can switch between them without
	 * changing its arguments.
	 */
	public static final String cacheExistsOnDisk = "Another cache already exists in disk %s";
	public static final String cacheExistsOnDiskRecovering = "Another cache already exists in disk %s (is being recovered)";
	public static final String cacheFolderCreateFailed = "Cannot create cache folder '%s'";
	/**
	 * The recovering variant on the next line moves the quoted %s to the end of the sentence, but
	 * both still take exactly one argument, the location.
	 */
	public static final String cacheLocationAlreadyConfigured = "Cache location '%s' already configured";
	public static final String cacheLocationConfiguredRecovering = "Cache location already configured '%s' (is being recovered)";
	public static final String cacheSizeFailed = "Cannot size cache location '%s'";
	public static final String certRemoveFailed = "Cannot remove certificate '%s' from keystore";
	public static final String certSaveFailed = "Cannot save certificate '%s' in keystore";
	public static final String certImportFailed = "Cannot import certificate and private key";
	/**
	 * The \n splits the text into a cause and a hint on two lines, the same layout as
	 * privateKeyDecodeFailed; where line breaks are not honoured, the two parts run together.
	 */
	public static final String certDecodeFailed = "Cannot decode certificate.\nPlease, check the file format";
	public static final String privateKeyDecodeFailed = "Cannot decode private key.\nPlease, check the file format";
	public static final String keystoreInitFailed = "Cannot initialize keystore to read certificate";
	public static final String fileDescriptorCloseFailed = "Cannot close descriptor for file '%s'";
	public static final String ioTestsFailed = "IO tests failed for cache location '%s'";
	/**
	 * Two-line message: the %s sits on the first line inside "in %s.", and the second line needs
	 * no argument, so exactly one value is required.
	 */
	public static final String userAllowOtherMissing = "Please, first uncomment 'user_allow_other' in %s.\nOtherwise the mount-point won't be available for other users.";
	public static final String interfaceNoVolumeAssigned = "To launch an interface, please first assign a volume to your user in the platform";
	public static final String fileSystemMountFailed = "Impossible to mount file system interface on '%s'";
	/**
	 * The %s stands alone on the second line after a fixed heading, so the caller's detail follows
	 * unquoted and may itself span lines; formatting with "busy" gives "Cannot configure disk
	 * drive." and then "busy".
	 */
	public static final String diskDriveConfigFailed = "Cannot configure disk drive.\n%s";
	public static final String customMountPointCreateFailed = "Cannot create custom mount-point '%s'";
	public static final String airGapMalformed = "Malformed air-gap interval";
	public static final String airGapStartAfterEnd = "The start time of an air-gap interval cannot be after the end time";
	/**
	 * The one-hour figure is wording, not a value that anything in this class computes;
	 * throttlingIntervalTooShort states the same length for a different setting.
	 */
	public static final String airGapTooShort = "Air-gap intervals cannot be shorter than one hour";
	public static final String fileSystemDisabled = "This operation requires the file system to be enabled";
	public static final String pathOutsideMountPoint = "Path cannot be outside the mount point folder";
	/**
	 * The %s accepts a number directly because %s uses String.valueOf: 8080 gives "Port 8080 is
	 * already used" with no digit grouping, and a null port prints "Port null is already used".
	 */
	public static final String portInUse = "Port %s is already used";
	public static final String metadataModuleOutdated = "Metadata serialization module is outdated";


	//
	// CLI errors
	//
	public static final String restoreDestinationNotFound = "Failed to find destination path to restore";
	public static final String restorePathBuildFailed = "Failed to build restore path";
	/**
	 * The three abort messages share the same prefix and take no placeholder; they differ only in
	 * the operation named, so callers choose the field by operation rather than by arguments.
	 */
	public static final String restoreAborted = "Failed to restore due to operation being aborted";
	public static final String rehydrateAborted = "Failed to rehydrate due to operation being aborted";
	public static final String restoreVersionAborted = "Failed to restore file version due to operation being aborted";
	public static final String selectOptionRequired = "Select at least one option";
	/**
	 * One quoted %s holds the command as typed; an empty string gives "Unknown command ''" rather
	 * than an error, because Formatter accepts any value, including an empty one.
	 */
	public static final String unknownCommand = "Unknown command '%s'";
	public static final String cacheNotFound = "Cache '%s' not found";
	public static final String cacheNotSmb = "Cache '%s' is not an SMB cache";
	public static final String newCacheFolderNotFound = "No cache folder found at the new location. Please verify the path is correct";
	public static final String jobNotFound = "Job '%s' not found";
	public static final String reconciliationActiveSyncOnly = "Reconciliation only applies for Active Sync jobs";
	public static final String noCertificateFound = "No certificate found";
	public static final String jobSourceMissing = "No job source found";
	/**
	 * This line and its neighbours share the form "X '%s' not found" with one quoted argument, so
	 * the same identifier value fits any of them.
	 */
	public static final String jobSourceNotFound = "Job source '%s' not found";
	public static final String certificateNotFound = "Certificate '%s' not found";
	public static final String onPremNodeNotFound = "On-prem node '%s' not found";
	public static final String volumeNotFound = "Volume '%s' not found";
	public static final String deleteNotEmptyDirFailed = "Cannot delete not empty directory '%s'";
	/**
	 * Uses the same "Action with id '%s'" head as actionNotFound further down, so the one id
	 * argument reads the same whether the action is finished or missing.
	 */
	public static final String actionAlreadyFinished = "Action with id '%s' already finished";

	//
	// Platform messages
	//
	public static final String offline = "You seem to be offline. Please check your internet connection";
	/**
	 * A single-line literal; folderWrittenByOther further down gives similar advice over three
	 * lines with \n breaks and adds that reading still works.
	 */
	public static final String folderBusy = "This folder is busy. It is being updated by other user. Please, try again later";
	public static final String operationNotAllowed = "Operation not allowed";
	public static final String waitVolumesMountedBeforeLogout = "Please wait for all volumes to be mounted before logging out";
	public static final String rollbackTrashPolicyDisabled = "Cannot perform rollback because the trash retain policy is disabled on this volume";
	public static final String rollbackOutsideWindow = "Cannot rollback to the requested date: it is outside the guaranteed rollback window for this volume";
	public static final String accountSuspended = "Your account is suspended. Please contact your provider!";
	/**
	 * The %s sits mid-sentence after "Drive" without quotes, so the caller's drive name prints as
	 * is: "D:" gives "Drive D: does not have enough free space." followed by the rest of the text.
	 */
	public static final String driveLowSpace = "Drive %s does not have enough free space. The Storage Agent cannot operate. Please free up disk space!";


	//
	// CONTROL messages
	//
	public static final String notLoggedInRunLogin = "You are not logged in. Please, run the 'login' command";
	/**
	 * Each message in this pair names, in single quotes, the command to run next; the quoted words
	 * are plain text, not placeholders, so the field takes no argument.
	 */
	public static final String sessionLockedRunUnlock = "Your session is locked. Please, run the 'unlock' command";
	public static final String migrationInProgress = "Migration in progress. Please, wait for it to be completed";
	public static final String restartAgentFailed = "Cannot restart the storage agent";
	public static final String accountAlreadyLoggedIn = "An account is already logged in";
	public static final String loggingInSavedSession = "Logging in with the saved session. Please, wait";
	public static final String autoLoginFailed = "Automatic login failed.";
	public static final String sessionAlreadyUnlocked = "Your session is already unlocked";
	public static final String sessionAlreadyLocked = "Your session is already locked";
	/**
	 * The only %d in the class. Formatter accepts only an integral value here (Integer, Long,
	 * Short, Byte or BigInteger): 1048576 gives "Minimum cache size is 1048576 bytes", while a
	 * String or Double argument throws IllegalFormatConversionException.
	 */
	public static final String minCacheSizeBytes = "Minimum cache size is %d bytes";
	public static final String invalidPath = "Invalid path '%s'";
	/**
	 * Puts the quoted path after the whole sentence, unlike the earlier "Path '%s' does not
	 * exist", but still takes one argument.
	 */
	public static final String cacheLocationMissing = "Cache location does not exist '%s'";
	public static final String newestVersionFetchError = "Error fetching newest app version. Please, try again later";
	public static final String cacheLocationIsUrl = "Cache location cannot be an URL. Please select a mounted network folder instead";
	public static final String cacheSpaceInsufficientDownload = "There is not enough space in cache for the requested download";
	/**
	 * This and the next two lines word three separate proxy rules: host and port together, user
	 * and password together, and credentials only with host and port. All three are literals.
	 */
	public static final String proxyHostPortRequired = "Both the proxy host and port must be set";
	public static final String proxyCredentialsWithoutHostPort = "Proxy user and password cannot be defined without host and port";
	public static final String proxyUserPasswordRequired = "Both the proxy user and password must be set";
	/**
	 * Matches the next line apart from the operation named at the end; neither takes an argument,
	 * so no quota figure appears, whereas downloadQuotaReached further down inserts one.
	 */
	public static final String rehydrateQuotaInsufficient = "You do not have enough volume download quota for the requested rehydrate operation";
	public static final String downloadQuotaInsufficient = "You do not have enough volume download quota for the requested download";
	public static final String filesDownloadFailed = "One or more files failed to completely download";
	public static final String filesDeletedDuringDownload = "One or more files were deleted during download";
	/**
	 * This message and the next end with the quoted path as their only %s, while
	 * mountPointNotAbsolute takes none.
	 */
	public static final String mountPointMissing = "The mount point location does not exist '%s'";
	public static final String mountPointIsFile = "The mount point cannot be a file '%s'";
	public static final String mountPointNotAbsolute = "Mount point path must be absolute";
	public static final String downloadActionStartFailed = "Something went wrong. Cannot start download action";
	public static final String actionAbortedByUser = "Action aborted by user";
	public static final String actionAbortedCrashRecovery = "Action aborted after crash recovery";
	public static final String cacheFull = "Your cache is full";
	public static final String systemMemorySaveFailed = "Cannot save system memory";
	/**
	 * With maxSystemMemory, forms a min/max pair taking one %s each. Because the placeholder is %s
	 * rather than %d, the caller may pass a number or ready-made text: "512 MB" gives "Minimum
	 * system memory is 512 MB".
	 */
	public static final String minSystemMemory = "Minimum system memory is %s";
	public static final String maxSystemMemory = "Maximum system memory is %s";
	public static final String minLocalDbSize = "Minimum local db size is %s";
	/**
	 * The throttling rules repeat the air-gap ones in the error block (malformed, start after end,
	 * shorter than an hour) and add negative values and overlapping intervals; all five are
	 * literals.
	 */
	public static final String throttlingNegative = "Throttling must not be negative";
	public static final String throttlingIntervalTooShort = "Throttling interval must be at least one hour long";
	public static final String throttlingIntervalsOverlap = "Throttling intervals cannot overlap with each other";
	public static final String throttlingIntervalMalformed = "Malformed throttling interval";
	public static final String throttlingStartAfterEnd = "Start time of throttling interval cannot be after the end time";
	/**
	 * The thread, buffer, worker and log-size bounds below all use the same "Minimum/Maximum ...
	 * is %s" form, so every bound is supplied at format time and the text never fixes a number.
	 */
	public static final String minParallelThreads = "Minimum number of data parallel threads is %s";
	public static final String maxParallelThreads = "Maximum number of data parallel threads is %s";
	public static final String minSyncReadBufferSize = "Minimum file sync read buffer size is %s";
	public static final String maxSyncReadBufferSize = "Maximum file sync read buffer size is %s";
	public static final String minSyncActionWorkers = "Minimum file sync action workers is %s";
	public static final String maxSyncActionWorkers = "Maximum file sync action workers is %s";
	public static final String minLogSize = "Minimum log size is %s";
	public static final String maxLogSize = "Maximum log size is %s";
	/**
	 * Three prompts that differ only in which logs they name; each puts its question on its own
	 * line after \n and takes no argument.
	 */
	public static final String debugLogsOverMax = "Debug logs are written on top of the maximum log storage.\nDo you wish to proceed";
	public static final String s3LogsOverMax = "S3 logs are written on top of the maximum log storage.\nDo you wish to proceed";
	public static final String debugAndS3LogsOverMax = "Debug and S3 logs are written on top of the maximum log storage.\nDo you wish to proceed";
	/**
	 * The argument comes first: the quoted %s opens the sentence, so "x" gives "'x' is not a
	 * folder, nor a volume".
	 */
	public static final String notFolderOrVolume = "'%s' is not a folder, nor a volume";
	public static final String configIncomplete = "Configuration is incomplete. Please, fill in missing information";
	public static final String nodeLocationInUse = "This location is already used by another s3 on-prem node";

	public static final String s3InterfaceInitFailed = "Cannot initialize S3 interface";
	/**
	 * Names the port as the cause of failure but, unlike portInUse in the error block, has no
	 * placeholder for the port number.
	 */
	public static final String s3PortInUse = "S3 interface could not be initialized as the selected port is already in use.";
	/**
	 * The %s is an estimate on the second line and is followed by a period, so the caller passes
	 * the amount text alone: "2 GB" gives "Estimation for disk space needed: 2 GB."
	 */
	public static final String metadataDiskSpaceInsufficient = "Insufficient disk space for metadata to be downloaded.\nEstimation for disk space needed: %s.";

	public static final String onPremTestFailed = "On-prem node test has failed";
	/**
	 * Three lines, one rule each, split by \n: a length of 3 to 63, the allowed characters, and a
	 * letter or digit at both ends. The bounds are prose only; this class defines no value or test
	 * that enforces them.
	 */
	public static final String bucketNameInvalid = "Bucket name must be between 3 and 63 characters long.\nIt can consist only of lowercase letters, numbers, and hyphens (-).\nIt must begin and end with a letter or number.";
	public static final String endpointAlreadyExists = "Another node with the same endpoint already exists.\nPlease, change endpoint or recreate another volume.";
	/**
	 * The \n falls mid-sentence, only to break the text for display; the message takes no
	 * argument.
	 */
	public static final String dataSyncUnavailable = "Data synchronizer not available. Please wait\nuntil your volumes are mounted.";
	/**
	 * Four state-conflict messages in two pairs, one for a job and one for reconciliation; each
	 * pair covers starting a running task and stopping a stopped one.
	 */
	public static final String jobAlreadyRunning = "Job is already running";
	public static final String jobAlreadyStopped = "Job is already stopped";
	public static final String reconciliationAlreadyRunning = "Reconciliation is already running";
	public static final String reconciliationAlreadyStopped = "Reconciliation is already stopped";
	public static final String jobReportLogUnavailable = "Job report log not available";
	/**
	 * Same head as actionAlreadyFinished; both take the action id as their single quoted argument.
	 */
	public static final String actionNotFound = "Action with id '%s' not found";
	public static final String actionLogUnavailable = "Action log not available";
	public static final String reportLogNameIncorrect = "Report log name '%s' is incorrect";
	public static final String logExportRunning = "A log export is already running. Please wait for it to finish";
	/**
	 * The %s is the target, quoted at the start of the sentence; the rest offers to remove it or
	 * name another folder and needs no second argument.
	 */
	public static final String exportFolderExists = "'%s' already exists. Remove it, or give a folder to export into";
	/**
	 * The text yyyy-mm-dd is literal wording, not a placeholder, so the only argument is the
	 * rejected input: "tomorrow" gives "'tomorrow' is not a day of the form yyyy-mm-dd".
	 */
	public static final String invalidDayFormat = "'%s' is not a day of the form yyyy-mm-dd";
	/**
	 * Order matters: the first %s is the interval's start and the second its end, matching "starts
	 * on A, after it ends on B". Passing end then start prints a sentence that reads correctly but
	 * states the days reversed.
	 */
	public static final String exportIntervalReversed = "The export interval starts on %s, after it ends on %s";
	/**
	 * Worded for the case where only one of the two days is given; it has no placeholder, so it
	 * does not say which day is missing.
	 */
	public static final String exportIntervalNeedsBothDays = "An export interval needs a first and a last day. Give both, or neither to export every log there is";

	//
	// RestControl errors
	//
	public static final String resourceNotFound = "Resource not found %s '%s'";
	/**
	 * Two platform-restriction literals; configOnlyLinuxWindows below words a restriction to both
	 * platforms at once.
	 */
	public static final String onlyWindows = "Only available on Windows platform";
	public static final String onlyLinux = "Only available on Linux platform";
	public static final String configOnlyLinuxWindows = "Configuration only available on Linux and Windows platforms";
	/**
	 * With the next line, separates an absent parameter from one present with a null value; each
	 * needs only the parameter name, which is printed in quotes.
	 */
	public static final String missingParameter = "Missing parameter '%s'";
	public static final String parameterNull = "Parameter '%s' is null";
	/**
	 * Unlike volumeNotFound in the CLI block, these put the quoted id after "not found"; both
	 * forms take one argument.
	 */
	public static final String volumeIdNotFound = "Volume id not found '%s'";
	public static final String cacheIdNotFound = "Cache id not found '%s'";
	public static final String privateNodeIdNotFound = "Private node id not found '%s'";
	public static final String filterWithActionId = "Cannot use filter with action id";
	/**
	 * Two variants of the same requirement, listing different allowed filters in parentheses: this
	 * one includes rehydrate and the next does not.
	 */
	public static final String filterRequiredRehydrate = "One filter is required (download|rehydrate|delete)";
	public static final String filterRequiredDelete = "One filter is required (download|delete)";
	/**
	 * Quotes whatever value it receives; a value containing quotes of its own prints them inside
	 * the added pair, because Formatter does no escaping.
	 */
	public static final String badValue = "Bad value '%s'";
	public static final String ioErrorsOccurred = "Some I/O errors occurred";
	public static final String inconsistentVolumeList = "Inconsistent volume list";
	public static final String internalError = "Internal error !! Something went wrong";
	public static final String organisationInvalid = "The organisation you entered is invalid.";
	public static final String jobNotFoundById = "Job not found with ID '%s'";
	public static final String sourceNotFoundById = "Source not found with ID '%s'";
	public static final String jobReportNotFoundById = "Job report not found with ID '%s'";
	/**
	 * One message per SMB connection outcome: general failure, unknown host, unknown share, bad
	 * credentials and wrong domain. None takes an argument, so the host or share name is not
	 * echoed back.
	 */
	public static final String smbConnectionFailed = "Connection to SMB share failed";
	public static final String smbHostnameUnknown = "The SMB hostname is unknown";
	public static final String smbShareUnknown = "The SMB share name is unknown";
	public static final String smbCredentialsInvalid = "The username is invalid or the password is incorrect";
	public static final String smbDomainIncorrect = "The domain is incorrect";
	/**
	 * One quoted %s for the path the bucket was reached through; the message otherwise follows the
	 * same shape as fetchFailed further down.
	 */
	public static final String s3BucketPathConnectFailed = "Cannot connect to S3 bucket via path '%s'";
	public static final String jobNameRequired = "You must specify a job name";
	public static final String sourcePathRequired = "You must specify a source path";
	public static final String destinationPathRequired = "You must specify a destination directory path";
	/**
	 * States outright that an empty list is acceptable, so the rule it words is that the list is
	 * present, not that it has any entries.
	 */
	public static final String exclusionRulesRequired = "You must specify a list of rules. Can be empty";
	public static final String exclusionRegexBad = "Bad regex for exclusion rule";
	public static final String scheduledRunTooClose = "The scheduled run time is too close";
	/**
	 * Two duplicate-job messages: one for a name clash, one for the same source and destination
	 * pair. Neither names the other job.
	 */
	public static final String jobNameDuplicate = "Another job with the same name already exists";
	public static final String jobPathsDuplicate = "Another job with the same source and destination paths already exists";
	public static final String jobUpdateUnknown = "Unknown job to be updated";
	public static final String fileUploadFailed = "Something went wrong during file upload";
	public static final String jobSourceConfigDuplicate = "A job source with the same configuration already exists";
	public static final String sourceNameDuplicate = "This source name already exists";
	public static final String sourceStillAssociated = "This source is still associated with a job and cannot be removed";
	public static final String localSourceRemoveForbidden = "Job local source cannot be removed";
	/**
	 * This and the next three lines word the period rules: start before end, frequency no greater
	 * than the period, end no later than 23:59, and frequency counted in hours. The figures are
	 * part of the text and are not read by anything in this class.
	 */
	public static final String periodStartAfterEnd = "Malformed period - start time has to be before end time";
	public static final String frequencyExceedsPeriod = "Frequency must be smaller or equal the period";
	public static final String periodEndTooLate = "End time for period must be before or equal to 23:59";
	public static final String frequencyNotHours = "Frequency must be in hours";
	public static final String sourceNoActiveSync = "Source does not support active synchronization";
	public static final String reconciliationActiveSyncType = "Reconciliation schedule cannot be of type 'active sync'";
	public static final String initialRunActiveSyncType = "Initial run schedule cannot be of type 'active sync'";
	public static final String exclusionRuleDuplicate = "Duplicated exclusion rule";
	/**
	 * The %s is a word inserted before "rule", with no quotes added: "exclusion" gives
	 * "Conflicting exclusion rule".
	 */
	public static final String conflictingRule = "Conflicting %s rule";
	public static final String dataSyncDbMigrationFailed = "There was an error migrating the data synchronizer database";
	public static final String destinationNotAccessible = "Could not run job due to destination not being accessible.";
	public static final String jobSourceIoError = "Some I/O error occurred when accessing job source.";
	public static final String jobSourceConnectionClosed = "Connection to the job source was closed.";
	public static final String smbConnectionRecoveryFailed = "SMB connection could not recover. Server may be overloaded or its SMB credit limit set too low.";
	/**
	 * Opens a chain of path messages. Each rule is a separate literal, so the caller can report
	 * whichever rule fails without building text.
	 */
	public static final String destinationPathIncomplete = "Incomplete destination path";
	public static final String destinationVolumeNotFound = "Could not find volume from destination path";
	public static final String sourcePathEmpty = "The source path must not be empty";
	public static final String sourcePathInvalidFormat = "The source path must have a valid format";
	/**
	 * The source-path messages run from empty and malformed, through not full and containing a
	 * link, to lying inside the mount point or a volume drive and not existing; each takes no
	 * argument.
	 */
	public static final String sourcePathNotFull = "The source path must be a full path";
	public static final String sourcePathIsLink = "The source path must not contain a link (symbolic or some other type)";
	public static final String sourcePathInMountPoint = "The source path must not be inside the mount-point folder";
	public static final String sourcePathInVolumeDrive = "The source path must not be inside a volume drive";
	public static final String sourcePathMustExist = "The source path must be an existing file or folder";
	public static final String sourcePathUnsupported = "The source path is not supported";
	public static final String sourcePathSharedUnsupported = "The source path is not supported because it represents a shared path (please re-create your job with an SMB source type)";
	public static final String destinationPathInvalidFormat = "The destination path must have a valid format";
	public static final String destinationPathIsMountPoint = "The destination path must not be the mount-point folder itself";
	/**
	 * Built by concatenation with Constants.SLASH_STRING rather than a literal separator, so the
	 * character shown follows that constant's value: with "/" the text reads "The destination path
	 * must start with /".
	 */
	public static final String destinationPathMustStartWithSeparator = "The destination path must start with " + Constants.SLASH_STRING;
	/**
	 * Same construction as the line above, with the separator at the end; together the two state
	 * both ends of one rule: a leading separator present, a trailing one absent.
	 */
	public static final String destinationPathMustNotEndWithSeparator = "The destination path must not end with " + Constants.SLASH_STRING;
	public static final String destinationPathMustBeFolder = "The destination path must be an existing folder";
	/**
	 * One quoted %s for the fetched item; fetchFolderEmpty on the next line covers the
	 * empty-folder case and takes no argument.
	 */
	public static final String fetchFailed = "The fetch operation for '%s' failed to be performed";
	public static final String fetchFolderEmpty = "The folder requested to fetch is empty, nothing to do";
	public static final String proxyAddressInvalid = "The provided proxy address is invalid.";
	public static final String dataSyncJobsOutsideAccessibility = "Additional data synchronizer jobs are also scheduled to run outside the configured accessibility period.";
	public static final String dataSyncJobsVolumeInaccessible = "There are data synchronizer jobs scheduled to run for this volume. These jobs will not run while the volume is inaccessible.";
	public static final String routeNotImplemented = "Route not implemented";
	/**
	 * The contact line and address at the end repeat the text of contactUsFooter inline instead of
	 * referring to that field, so editing the footer leaves this message and the other migration
	 * messages below unchanged.
	 */
	public static final String volumesTooOldToMigrate = "You have volumes which are too old and cannot be migrated automatically.\nPlease contact us so we can help you upgrade to the new version.\nhttps://vendor.example/company/contact-us/";
	/**
	 * The only migration message with a placeholder: the quoted %s names the volume folder on the
	 * first line, and the two lines after it need no argument.
	 */
	public static final String volumeFolderMigrationFailed = "Volume folder '%s' could not be migrated.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";
	public static final String dataFolderMigrationFailed = "Zalnetia data folder structure migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";

	public static final String cacheMigrationFailed = "Cache migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";
	public static final String dataSyncJobMigrationFailed = "Data synchronizer job migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";

	public static final String multipartDbMigrationFailed = "Multipart upload DB migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";

	public static final String uploadQueueMigrationFailed = "Upload queue migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";

	/**
	 * Two lines: the state of the volume, then the two ways to regain access. There is no
	 * argument, so the volume is not named.
	 */
	public static final String volumeDisabledAirGapped = "Volume is disabled and cannot be accessed.\nPlease enable access or disable air gapping to access the volume.";
	public static final String restoreAlreadyExistingPaths = "The restore could not be completed because some paths already exist.";
	public static final String parentPathNotFound = "Could not find parent path, check if the volume is accessible.";
	public static final String volumeAccessConfigNotFound = "Volume not found, could not obtain the accessibility configuration for the volume.";

	//
	// Two-Factor Authentication
	//
	public static final String twoFactorCodeGenerationFailed = "The operation could not be completed because the code for the Two-Factor Authentication could not be generated.\nIf the problem continues, please contact us to fix the issue.\nhttps://vendor.example/company/contact-us/";
	/**
	 * Literal, like the expiry and requirement messages that follow; only the two failure messages
	 * around it carry the inline contact footer.
	 */
	public static final String twoFactorCodeIncorrect = "The Two-Factor Authentication code you input is incorrect.";
	public static final String twoFactorExpired = "This operation is no longer valid because the Two-Factor Authentication expired.";
	public static final String twoFactorCodeValidationFailed = "The operation could not be completed because the code for the Two-Factor Authentication could not be validated.\nIf the problem continues, please contact us to fix the issue.\nhttps://vendor.example/company/contact-us/";
	public static final String twoFactorRequired = "This operation requires Two-Factor Authentication to be enabled.\nYou can enable it in your account settings on the platform.";


	//
	// CLI.Messages
	//
	public static final String updateError = "Update error!";
	/**
	 * Built from two literals joined with +, so it remains a compile-time constant. It ends
	 * without a newline, so any text appended after it continues on the address line.
	 */
	public static final String contactUsFooter = "Please contact us so we can help you fix the issue.\n"
			+ "https://vendor.example/company/contact-us/";

	//
	// Infos
	//
	public static final String agentUpToDate = "The storage agent is up-to-date";
	/**
	 * One quoted %s for where to get the new version; agentDownloadVersionFromProvider on the next
	 * line gives the same advice with no location and no argument.
	 */
	public static final String agentDownloadVersionFromUrl = "Please download the most recent version from '%s' and re-install the storage agent";
	public static final String agentDownloadVersionFromProvider = "Please download the most recent version from your provider and re-install the storage agent";
	public static final String agentStopped = "Storage agent has been stopped";
	public static final String agentRestarted = "Storage agent has been restarted";
	/**
	 * The login and lock confirmations come in pairs of opposite states (in/out, locked/unlocked),
	 * all literals.
	 */
	public static final String notLoggedIn = "You are not logged in";
	public static final String alreadyLoggedIn = "You are already logged in";
	public static final String nowLoggedIn = "You are now logged in";
	public static final String nowLoggedOut = "You are now logged out";
	public static final String sessionNowLocked = "Your session is now locked";
	public static final String sessionNowUnlocked = "Your session is now unlocked";
	public static final String changesApplied = "Changes successfully applied";
	public static final String currentVersionFetchFailed = "Cannot get current version from server";
	public static final String downloadFailedLogs = "The download has failed. Please check the system logs";
	public static final String updateFailedLogs = "The update has failed. Please check the system logs";
	public static final String agentUnreachable = "Storage agent is unreachable";
	public static final String cacheRemoved = "Cache removed";
	/**
	 * Separates removing the entry from deleting the cached files, for the case where the cache is
	 * disconnected; no argument names the cache.
	 */
	public static final String cacheEntryRemovedFilesNotDeleted = "The cache entry was removed, but as the cache is disconnected the cached files could not be deleted";
	public static final String cacheAlreadyRemoved = "Cache already removed";
	public static final String newJobCreated = "New job created";
	public static final String jobStarted = "Job started";
	public static final String jobAborted = "Job aborted";
	public static final String reconciliationStarted = "Reconciliation started";
	public static final String reconciliationAborted = "Reconciliation aborted";
	public static final String jobRemoved = "Job removed";
	/**
	 * The %s is placed before "source" with no quotes: "X" gives "New X source created".
	 */
	public static final String newSourceCreated = "New %s source created";
	public static final String sourceRemoved = "Source removed";
	public static final String certificateAdded = "Certificate added";
	public static final String certificateRemoved = "Certificate removed";
	/**
	 * Shares its first line with restartRequiredManual; here the second line asks a question,
	 * while the manual variant gives the commands to run instead.
	 */
	public static final String restartRequiredNow = "Restart is required for changes to take effect.\nDo you want to restart the storage agent right now";
	public static final String restartRequiredManual = "Restart is required for changes to take effect.\nUse 'stop' and then restart your storage agent with the 'zalnetia' command";
	/**
	 * Four background-start notices with the same "Starting to ... in background" form and no
	 * argument; the object is not named.
	 */
	public static final String objectDownloadStarted = "Starting to download object in background";
	public static final String objectDeleteStarted = "Starting to delete object in background";
	public static final String trashObjectDeleteStarted = "Starting to delete trash object in background";
	public static final String objectRehydrateStarted = "Starting to rehydrate object in background";
	public static final String certificateLoadFailed = "Cannot load certificate";
	public static final String rollbackStarted = "Rollback started in background";
	public static final String immutabilityRemoved = "Immutability configuration removed";
	public static final String interfaceDown = "Interface is now down";
	public static final String interfaceUp = "Interface is now up";
	public static final String downloadAborted = "The download was successfully aborted";
	public static final String deleteAborted = "The delete action was successfully aborted";
	/**
	 * Takes one quoted %s naming where to look: "X" gives "Check 'X' for more details".
	 */
	public static final String checkDetailsIn = "Check '%s' for more details";
	/**
	 * Concatenating two literals gives a two-line compile-time constant;
	 * agentNotRunningBeforeUpdate shares the first line and differs only in the advice on the
	 * second.
	 */
	public static final String agentNotRunningUseZalnetia = "The storage agent doesn't seem to be up & running.\n"
			+ "Use the \"zalnetia\" command to start your storage agent";
	public static final String agentNotRunningBeforeUpdate = "The storage agent doesn't seem to be up & running.\n"
			+ "Start your storage agent before performing an update";
	/**
	 * The next two lines are literal option-rule messages; the accessibility one lists the three
	 * accepted values in words.
	 */
	public static final String airGapOptionsBothRequired = "Both air gapping time options must be set when enabling volume air gapping.";
	public static final String timeOptionsPeriodicOnly = "The time options can only be used with periodical accessibility!";
	public static final String accessibilityOptionValues = "Accessibility option must have value always, periodically or never.";
	/**
	 * Uses indexed placeholders: %1$s is the folder list inserted after the first line, and %2$s
	 * appears three times, so String.format needs exactly two arguments. With "a\nb" and "ARG",
	 * the folders print on two lines, ARG appears inside the re-run sentence, and ARG begins the
	 * yes and no lines. The fixed indentation of the example line lines up under the descriptions
	 * for only one argument length.
	 */
	public static final String restoredExceptFolders = "The selected paths were restored, except for the following folders, which already exist:\n%1$s\n\n" +
														"Re-run \"restore\" with the '%2$s' argument to resolve them:\n" +
														"  %2$s yes    merge the restored contents into the existing folders\n" +
														"  %2$s no     keep the existing folders and restore into renamed copies\n" +
														"                         (e.g. 'new-folder' is restored as 'new-folder_restored')";
	/**
	 * This line and the next each put one %s on its own line after a heading, so the caller passes
	 * a list already joined; three items joined with \n print as three lines.
	 */
	public static final String alreadyRestoredSkipped = "The following items were already restored by a previous attempt and were skipped:\n%s";
	public static final String restoreFailedItems = "The following items could not be restored:\n%s";
	/**
	 * The %s follows "path" unquoted, so the path prints as given, including any spaces.
	 */
	public static final String immutabilityRemoveNotImmutable = "Could not remove immutability because the path %s is not immutable by action.";

	//
	// Two-Factor Authentication
	//
	public static final String twoFactorEmailPrompt = "Please enter the Two-Factor Authentication code sent to your email.";
	/**
	 * Each prompt names a different source for the code (email, device, configured method); none
	 * takes an argument.
	 */
	public static final String mfaPrompt = "Please enter the code from your MFA device.";
	public static final String twoFactorMethodPrompt = "Please enter the Two-Factor Authentication code sent to your configured method.";


	//
	// Delete versions
	//
	public static final String versionsDeletedSuccess = "Versions successfully deleted. It may take up to one hour to update volume usage.";
	/**
	 * A shorter companion of the deleted-versions message above; it carries no note about the
	 * one-hour usage update.
	 */
	public static final String versionsSentToTrash = "Versions sent to trash.";

	//
	// Delete all trashed versions
	//
	public static final String deleteAllTrashedStarted = "Starting to delete all trashed versions in background. It may take up to one hour to update volume usage after the versions are deleted.";
	public static final String deleteAllTrashedAborted = "The delete all trashed versions action was successfully aborted.";
	/**
	 * Names its single option inside parentheses as literal text, in the same "One filter is
	 * required (...)" form as the filter messages in the RestControl block.
	 */
	public static final String deleteAllTrashedFilterRequired = "One filter is required (--delete-all-trash-versions)";

	//
	// MRT
	//
	public static final String mrtMissing = "Minimum Retention Time is missing. Please input with option \"--mrt\"\n";
	
	
	//
	// Cache migration
	//
	public static final String cacheMigrationStarted = "Cache migration started.";
	public static final String cacheLevelChangeDuringMigration = "Cannot change maximum cache level because a cache migration is currently in progress.";
	/**
	 * The %s is the upper bound, and the lower bound 0 is fixed in the text: formatting with 3
	 * gives "between 0 and 3 inclusive". cacheLevelAlreadySet on the next line uses the same
	 * prefix for a value that is in range but unchanged.
	 */
	public static final String cacheLevelOutOfRange = "Invalid cache level parameter: maximum allowed level is between 0 and %s inclusive.";
	public static final String cacheLevelAlreadySet = "Invalid cache level parameter: the specified level is already set.";
	/**
	 * A pair of migration state reports that take no argument.
	 */
	public static final String cacheMigrationInProgress = "Cache migration is in progress.";
	public static final String cacheMigrationNotRunning = "Cache migration is not running.";

	//
	// Cache recovering
	//
	public static final String cacheRecoveryStarted = "Cache recovery started.";
	/**
	 * The only message in this group with a placeholder: the quoted %s is the cache folder.
	 */
	public static final String cacheFolderRecoverFailed = "Cannot recover cache folder '%s'";
	public static final String cacheRecoveryAlreadyRunning = "Cannot recover this cache because a cache recovery process is already running.";
	public static final String cacheRecoveryAborted = "Cache recovery aborted.";

	//
	// FileSystem
	//
	public static final String createOnlyInVolume = "You can only create\nfiles/folders within a volume.";
	/**
	 * The file system denials from here down are literals with no argument, so they never name the
	 * file involved.
	 */
	public static final String mountPointRenameForbidden = "You cannot rename or move the mount point.";
	public static final String renameOnlyInVolume = "You can only rename or move\nfiles/folders within a volume.";
	public static final String mountPointDeleteForbidden = "You cannot delete the mount point.";
	public static final String volumeRenameForbidden = "You cannot rename or move volumes";
	public static final String volumeDeleteForbidden = "You cannot delete volumes.\nTo remove volumes please go to your web platform.";
	public static final String moveBetweenVolumesForbidden = "You cannot move files/folders between different volumes.";
	public static final String destinationSubfolderOfSource = "The destination folder is a sub-folder of the source folder.";
	/**
	 * The \n is placed mid-sentence to break the text for display, as in createOnlyInVolume and
	 * renameOnlyInVolume above.
	 */
	public static final String snapshotRollbackInteractionBlocked = "You cannot interact with your files/folders\nduring a snapshot rollback.";
	public static final String volumeNotAvailable = "Volume is not available.";
	public static final String volumeReadOnlyVerifying = "Volume is temporarily read-only while its latest changes\nare verified. Try again in a minute.";
	/**
	 * Six immutability messages, a file and a folder version for delete, for rename or move, and
	 * for modify. Each ends with an unquoted %s after a colon, so the object path is the only
	 * argument.
	 */
	public static final String immutableFileDeleteForbidden = "Immutable file cannot be deleted: %s";
	public static final String immutableFileRenameForbidden = "Immutable file cannot be renamed or moved: %s";
	public static final String immutableFileModifyForbidden = "Immutable file cannot be modified: %s";
	public static final String immutableFolderDeleteForbidden = "Immutable folder cannot be deleted: %s";
	public static final String immutableFolderRenameForbidden = "Immutable folder cannot be renamed or moved: %s";
	public static final String immutableFolderModifyForbidden = "Immutable folder cannot be modified: %s";
	/**
	 * A dash-separated detail: the %s after " - " carries the cause, so "X" gives "Cannot change
	 * file version - X".
	 */
	public static final String fileVersionChangeFailed = "Cannot change file version - %s";
	public static final String fileVersionDeleteFailed = "Cannot delete file version - %s";
	public static final String trashPolicyVersionsDisabled = "Trash policy operations for versions is not enabled on this volume.";
	public static final String volumeNoRehydration = "This volume does not support rehydration!";
	/**
	 * The quoted %s names the file on the first line, and the second line gives the advice; one
	 * argument in all.
	 */
	public static final String fileInUseRehydrate = "The file '%s' is currently in use.\nPlease close the file before rehydrating.";
	public static final String downloadPathUnsupported = "The selected path for download is unsupported: %s";
	public static final String similarDownloadInProgress = "A similar download is already in progress.";
	public static final String moveFoldersWhileOperation = "You cannot move folders while there is a delete or a restore in progress on a folder below!";
	/**
	 * The %s is a verb slotted into "You cannot %s objects": "rename" gives "You cannot rename
	 * objects while their path is being moved!".
	 */
	public static final String objectsWhileMoving = "You cannot %s objects while their path is being moved!";
	public static final String deleteTrashWhileRestoring = "You cannot delete objects from trash while they are being restored!";
	public static final String restoreTrashWhileCleaning = "You cannot restore objects from trash while they are being cleaned!";
	/**
	 * Each permission message below holds one unquoted %s naming the object, path or volume; in
	 * the trash-restore message it comes at the very end, after "destination path".
	 */
	public static final String writePermissionMissing = "You don't have the required write permission to perform this action on %s";
	public static final String readPermissionMissing = "You don't have the required read permission to access objects on %s";
	public static final String rollbackPermissionMissing = "You don't have the required permission to perform a rollback on the volume %s";
	public static final String immutabilityPermissionMissing = "You don't have the required permission to change the immutability of object %s";
	public static final String recursiveImmutabilityPermissionMissing = "You can't change recursive immutability because you don't have permission to change the immutability of every object under %s";
	public static final String writeDataPermissionMissing = "You can't perform this action on %s because you don't have permission to write data in this folder or any of its subfolder";
	public static final String trashDeletePermissionMissing = "You don't have permission to delete objects in the trash at %s";
	public static final String trashRestorePermissionMissing = "You don't have permission to restore the object in the trash because you don't have permission to write in its destination path %s";
	public static final String defaultImmutabilityNotOverridable = "The default immutability permissions cannot be overridden for this volume.";
	public static final String jobSourceLocationChanged = "The job source location has changed.";
	public static final String jobDestinationChanged = "The job destination path has changed.";
	/**
	 * Three trash-policy warnings, for overwritten data, deleted data, and both; all are literals.
	 */
	public static final String noTrashPolicyOverwrite = "You have no trash policy enabled, which will cause overwritten data to be lost. The policy may be enabled in our web platform.";
	public static final String noTrashPolicyDelete = "You have no trash policy enabled, which will cause deleted data to be lost. The policy may be enabled in our web platform.";
	public static final String noTrashPolicyBoth = " You have no trash policy enabled, which will cause deleted and/or overwritten data to be lost. The policy may be enabled in our web platform.";
	public static final String destinationPathDuplicateJob = "There is already another job with the same destination path.";
	/**
	 * The first air-gap warning covers any scheduled run ("at least once"); the next two single
	 * out the initial run and reconciliation.
	 */
	public static final String jobScheduledAirGapped = "The job is scheduled, at least once, to run when the destination volume is air-gapped, which will result in no data being synchronized.";
	public static final String initialRunAirGapped = "The initial run is scheduled to run when the destination volume is air-gapped, which will result in no data being synchronized.";
	public static final String reconciliationAirGapped = "An active job reconciliation is scheduled to run when the destination volume is air-gapped, which will result in no data being synchronized.";
	
	
	//
	// Others
	//
	public static final String devPrefix = "[DEV] ";
	/**
	 * Each prefix ends in a space, so it can be joined directly in front of other text: devPrefix
	 * + "Settings" gives "[DEV] Settings".
	 */
	public static final String devAdminPrefix = "[DEV-ADMIN] ";
	public static final String devExtraPrefix = "[DEV-EXTRA] ";
	public static final String devExtraAdminPrefix = "[DEV-EXTRA-ADMIN] ";

	
	//
	// Status Tray Bar
	//
	public static final String statusConnected = "Connected";
	/**
	 * Short status labels with no punctuation or placeholders; the last combines the two states
	 * named on the lines before it.
	 */
	public static final String statusDisconnected = "Disconnected";
	public static final String statusNoInternet = "No internet";
	public static final String statusSessionLocked = "Session locked";
	public static final String statusSessionLockedNoInternet = "Session locked (no internet)";
	
	//
	// Menu tray icon
	//
	public static final String menuControlPanel = "Control Panel";
	/**
	 * Menu captions are plain literals.
	 */
	public static final String menuOpenStorageFolder = "Open Storage Folder";
	public static final String menuUpdateAgent = "Update Agent";
	public static final String menuSettings = "Settings";
	public static final String menuLogIn = "Log in";
	public static final String menuLogOut = "Log out";
	public static final String menuQuit = "Quit";
	

	/* Lock screen MESSAGES */
	public static final String privateNodesConfigRequired = "There are Private nodes that require configuration";
	/**
	 * The two captions belong with the private-node notice above and take no argument.
	 */
	public static final String configureButton = "Configure";
	public static final String cancelButton = "Cancel";

	/* FILE MANAGER MESSAGES */
	public static final String locationDisconnected = "Location '%s'\nseems to be disconnected.";

	/* Update MESSAGES --- (SEMI-MANUAL) */
	public static final String newVersionDownloadAvailable = "A new version of your Storage Agent (%s) is available.\nDownload it and re-install the storage agent.";
	public static final String downloadButton = "Download";
	public static final String askLaterDownloadButton = "Ask me later";
	/**
	 * The %s puts the version inside parentheses: "X" gives "A new version of your Storage Agent
	 * (X) is available." on the first line. The two "Ask me later" captions are separate fields
	 * with equal text, so either can change without the other.
	 */
	public static final String newVersionUpdateNowPrompt = "A new version of your Storage Agent (%s) is available.\nWould you like to update now?";
	public static final String updateButton = "Update";
	public static final String askLaterUpdateButton = "Ask me later";

	/* Update MESSAGES --- (MANUAL) */
	public static final String updateRequiredPrompt = "You need to update the version of your Storage Agent to access your data.\nIt's time to take advantage of the improvements this new version brings.\n\nTake this chance to update now.";
	/**
	 * Captions and a three-line cancel prompt for the manual update dialog; the prompt's \n breaks
	 * separate the question from two lines of advice.
	 */
	public static final String updateNowButton = "Update now";
	public static final String cancelUpdateButton = "Cancel";
	public static final String cancelUpdatePrompt = "Cancel Update?\nTo keep accessing your data, please update\nthe version of your Storage Agent.";
	public static final String yesButton = "Yes";
	public static final String noButton = "No";

	/* Update MESSAGES --- (RE-INSTALL NEW VERSION) */
	public static final String reinstallRequiredPrompt = "You need to re-install the new version of your Storage Agent to access your data\nIt's time to take advantage of the improvements this new version brings.\n\nDownload this new version and re-install the storage agent.";
	/**
	 * The reinstall dialog repeats the update dialog's caption set under its own field names, so
	 * its texts can diverge without touching the update captions.
	 */
	public static final String reinstallDownloadButton = "Download";
	public static final String cancelDownloadButton = "Cancel";
	public static final String cancelReinstallPrompt = "Are you sure you want to cancel?\nTo keep accessing your data, please download and re-install\nthe new version of your Storage Agent.";
	public static final String yesConfirmButton = "Yes";
	public static final String noConfirmButton = "No";

	/* Internet Connection MESSAGES */
	public static final String internetStartFailedProxy = "The Storage Agent cannot start due to an Internet connection issue.\nYou may have to configure a valid proxy in Settings.";
	/**
	 * The two captions go with the proxy message above; offlineConnectPrompt breaks its sentence
	 * across two lines with \n.
	 */
	public static final String goToSettingsButton = "Go to Settings";
	public static final String cancelGoToSettingsButton = "Cancel";
	public static final String offlineConnectPrompt = "You seem to be offline. Please connect to a valid\ninternet connection to perform this operation.";

	/* Folder busy MESSAGES */
	public static final String folderWrittenByOther = "This folder is being written by another user.\nPlease, try this operation later.\nYou can still read all the files inside it.";

	/* Account suspended MESSAGES */
	public static final String accountSuspendedOperation = "You can not perform this operation because your\naccount is suspended.\nPlease talk with your admin to solve the issue.";

	/* Operation not allowed MESSAGES */
	public static final String operationNotAllowedDetail = "Operation not allowed!\n%s";

	/* Cache MESSAGES --- (UPLOADING READ-ONLY) */
	public static final String cacheUploadingRead = "All the data in you local cache is being uploaded.\nPlease wait and try to read later.";

	/* Cache MESSAGES --- (UPLOADING READ-WRITE) */
	public static final String cacheUploadingWrite = "All the data in you local cache is being uploaded.\nPlease wait and try to write later.";

	/* Storage limit MESSAGES */
	public static final String storageLimitReached = "You have reached the storage limit of %s\nPlease consider upgrading your account!";

	/* Download quota MESSAGES */
	public static final String downloadQuotaReached = "You have reached the download quota of %s.\nPlease consider upgrading your account!";

	/* S3 Conf MESSAGES */
	public static final String s3ConfigProblem = "%sPlease, check your S3 configuration in the control panel.\nIf the problem persists, please contact support at support@vendor.example.";

	/* Mount-Point MESSAGES */
	public static final String mountPointProblem = "Please, check your mount-point location (Storage Folder).\nIf the problem continues, please contact support at support@vendor.example.";
	/**
	 * The %s follows the colon with no quotes, giving a one-line detail; mountPointProblem just
	 * above is fixed advice that carries no detail.
	 */
	public static final String mountPointErrorDetail = "Mount-point error: %s";

	/* File not fetched MESSAGES */
	public static final String fileNotFetched = "Could not read %s because it is not fetched.\nPlease fetch the file on the control panel and wait for its state to be completed";

	/* Tray Icon MESSAGES */
	public static final String trayNotInstalled = "The system tray does not seem to be installed on your computer.\n"
			+ "To install it, run the '/opt/zalnetia/lib/app/installTrayIcon.sh' command.\n"
			+ "And restart the application with the 'zalnetia cli stop' and 'zalnetia' commands";
	/**
	 * Two concatenated literals that form two lines; the second quotes the command to run, and
	 * nothing is formatted.
	 */
	public static final String trayNotEnabled = "The system tray does not seem to be enabled on your computer.\n"
			+ "To enable it, run the '/opt/zalnetia/lib/app/setTrayIcon.sh enable' command";
	
	/**
	 * Same contact line and address as contactUsFooter, written inline after the failure sentence
	 * rather than built from that field.
	 */
	public static final String updateFailedContactUs = 
			"An update has failed with an error.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/";
	
	/**
	 * Split across two literals only for line length; the first part ends with a space, so the
	 * joined text reads "on top of" correctly.
	 */
	public static final String fileSystemWriteOnMultipart = "You cannot write via File System directly on top "
			+ "of a file uploaded via Multipart Upload";

}
