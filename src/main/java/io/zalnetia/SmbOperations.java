package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.report.ReportType;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.client.model.Volume;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.stream.IntStream;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.RuntimeCIFSException;
import jcifs.SmbResource;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;

import org.glassfish.jersey.internal.guava.Iterators;

public class SmbOperations {
    /**
     * Encoding for init file text, both written and compared, in the location check.
     */
    private static final Charset charset = StandardCharsets.UTF_8;

    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random content for an IO test; not a secret")
    public static void testShare(SmbResource share, String basePath, Report report) throws IOException, RuntimeCIFSException {
        String folderName = "SMB" + CommonUtils.randomString(16);
        Path folderPath = Path.of(basePath, folderName);
        Random random = new Random();
        int fileSizeBound = 10000;
        int fileCount = 10;

        Loggers.systemLogger.debug("Creating folder '{}'", folderPath);
        report.appendLine("Creating folder '%s'", folderPath);
        SmbFiles.createDirectories(share, folderPath);

        for(int i = 0; i < fileCount; i++) {
            String filePath = folderPath.resolve("SMB" + CommonUtils.randomString(16)).toString();
            // nextInt(10000) gives sizes from 0 to 9999 bytes, so a zero-length file is a valid
            // case.
            byte[] randomData = new byte[random.nextInt(fileSizeBound)];
            random.nextBytes(randomData);
            report.appendLine("Writing data into '%s'", filePath);
            SmbFiles.writeFile(share, filePath, randomData);

            report.appendLine("Reading data from '%s'", filePath);
            // A byte-for-byte comparison catches truncated or altered content, not only failed
            // writes.
            if (!Arrays.equals(randomData, SmbFiles.readFile(share, filePath))) {
                Loggers.systemLogger.error("SMB testing: file content compare failed");
                report.appendLine("Deleting folder '%s'", folderPath);
                SmbFiles.delete(share, folderPath.toString());
                throw new IOException("File compare operation failed");
            }
        }

        boolean isTestOK;
        // Every file name written here starts with "SMB", so the pattern counts the test's files.
        // The directory handle is closed before the folder is deleted.
        try (SmbResource dir = share.resolve(SmbFiles.withTrailingSlash(folderPath.toString()))) {
            isTestOK = Iterators.size(dir.children("SMB*")) == fileCount;
        }

        SmbFiles.delete(share, folderPath.toString());
        Loggers.systemLogger.debug("SMB testing status: " + (isTestOK ? "OK" : "NOK"));

        if(!isTestOK) {
            throw new IOException("SMB test error");
        }
    }

    public static void testConnection(StorageEndpointConfig config) throws UserErrorWithCauseAndDetail {
        Report report = new Report(ReportType.SMB);

        try {
            NtlmPasswordAuthenticator auth;
            // An empty access key or an empty secret key means anonymous access; domain login
            // needs both.
            if (config.getAccessKey().isEmpty() || config.getSecretKey().isEmpty()) {
                auth = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.NULL);
            } else {
                auth = new NtlmPasswordAuthenticator(config.getDomain(), config.getAccessKey(), config.getSecretKey());
            }

            // Empty properties leave jcifs on its default configuration.
            Properties props = new Properties();
            try (SmbResource rootDir = new BaseContext(new PropertyConfiguration(props)).withCredentials(auth).get("smb://" + config.getEndpoint() + "/" + config.getLocation() + "/")) {
                // An empty base path places the test folder at the share root.
                testShare(rootDir, "", report);
            }

        } catch (IOException | RuntimeCIFSException e) {
            report.appendLine("%s", e.getMessage());
            report.save();
            Loggers.systemLogger.error("Something went wrong!", e);
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e, report.getFileName());
        }
    }

    /**
     * Ensures shareFolder and shareFolder/volumeId exist, then writes metaContent as UTF-8 to
     * cloudId.init inside them. Example: shareFolder "b", volumeId "ns2" and cloudId "ns" write
     * "b/ns2/ns.init". Each step's failure becomes ON_PREM_TEST_FAILED, and folders already
     * created are left in place.
     */
    private static void writeMetadata(SmbResource share, String shareFolder, String volumeId, String cloudId, String metaContent) throws UserErrorWithCauseAndDetail {
        try {
            if (!SmbFiles.isDirectory(share, shareFolder)) {
                Loggers.systemLogger.info("Creating folder '{}'", shareFolder);
                SmbFiles.createDirectory(share, shareFolder);
            }
        } catch (IOException | RuntimeCIFSException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        }

        String initFolder = shareFolder + "/" + volumeId;
        try {
            if (!SmbFiles.isDirectory(share, initFolder)) {
                Loggers.systemLogger.info("Creating folder '{}'", initFolder);
                SmbFiles.createDirectory(share, initFolder);
            }
        } catch (IOException | RuntimeCIFSException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        }

        String metaFile = initFolder + "/" + cloudId + ".init";
        Loggers.systemLogger.info("Writing metadata file in share folder '{}'", metaFile);
        try {
            SmbFiles.writeFile(share, metaFile, metaContent.getBytes(charset));
        } catch (IOException | RuntimeCIFSException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        }
    }

    /**
     * Follows the same rules as the S3 check, but paths sit under the bucket name used as a top
     * folder of the share. There is no migration case, so any mounted volume with neither file
     * present yields the single new-location warning.
     */
    public static List<String> validateLocations(StorageEndpointConfig config, List<Volume> zalnetiaVolumes, String nodeId) throws UserErrorWithCauseAndDetail {
        NtlmPasswordAuthenticator ntlmAuth;
        if (config.getAccessKey().isEmpty() || config.getSecretKey().isEmpty()) {
            ntlmAuth = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.NULL);
        } else {
            ntlmAuth = new NtlmPasswordAuthenticator(config.getDomain(), config.getAccessKey(), config.getSecretKey());
        }
        List<String> warnings = new LinkedList<>();

        CIFSContext baseContext;
        Properties props = new Properties();
        try {
            // A context that cannot be built fails before the share is opened.
            baseContext = new BaseContext(new PropertyConfiguration(props)).withCredentials(ntlmAuth);
        } catch (CIFSException | RuntimeCIFSException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        }

        try (SmbResource share = baseContext.get("smb://" + config.getEndpoint() + "/" + config.getLocation() + "/")) {
            for(Volume v : zalnetiaVolumes) {
                String cloudId = v.getNamespaceId();
                boolean isMounted = v.getIsMounted();

                int nodeIndex = IntStream.range(0, v.getNodes().size())
                    .filter(i -> v.getNodes().get(i).getProviderId().equals(nodeId))
                    .findAny().orElse(-1);

                // Example: bucket "b", namespace "ns" and nodeIndex 1 give "b/ns1/ns.meta" and
                // "b/ns1/ns.init"; with -1 the folder is "ns".
                String folder = nodeIndex != -1 ? cloudId + nodeIndex : cloudId;
                String metaFile = config.getBucketName() + "/" + folder + "/" + cloudId + ".meta";
                String initFile = config.getBucketName() + "/" + folder + "/" + cloudId + ".init";

                Loggers.systemLogger.debug("SMB - Searching meta and init files {} {}", metaFile, initFile);

                if (!SmbFiles.exists(share, metaFile) && !SmbFiles.exists(share, initFile)) {
                    if (isMounted) {
                        if (warnings.isEmpty()) {
                            warnings.add("""
                                    You are about to configure a smb node on a new on-prem location.
                                    Data already saved on the previous on-prem location will be lost""");
                        }
                    } else {
                        // Passes the bucket name as the share folder and the per-volume folder as
                        // volumeId, so the file lands at the initFile path checked above.
                        writeMetadata(share, config.getBucketName(), folder, cloudId, nodeId);
                    }
                } else {
                    if(SmbFiles.exists(share, initFile)) {
                        byte[] metaBytes = SmbFiles.readFile(share, initFile);
                        // Only a zero-length init file is skipped; any other content, whitespace
                        // included, must equal nodeId after UTF-8 decoding.
                        if(metaBytes.length > 0) {
                            if (!nodeId.equals(new String(metaBytes, charset))) {
                                throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_LOCATION_ALREADY_USED);
                            }
                        } else {
                            Loggers.systemLogger.debug("SMB - Init file {} is empty (old version)", initFile);
                        }
                    }
                }
            }

            Loggers.systemLogger.info("SMB - Data test Succeeded!");
            // At most one warning is returned, and the share is closed on leaving the try block.
            return warnings;
        } catch (IOException | RuntimeCIFSException e) {
            Loggers.systemLogger.error("Something went wrong!", e);
            throw new UserErrorWithCauseAndDetail(UserErrorType.ON_PREM_TEST_FAILED, null, e);
        }
    }
}
