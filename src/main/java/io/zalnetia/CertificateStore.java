/*
 * Holds an in-memory set of trusted X.509 certificates keyed by alias, and builds TLS socket
 * factories that trust exactly those certificates. The store starts empty. Certificates are added
 * one at a time, or replaced wholesale by importCertificates, which reads the same alias/PEM pair
 * array that exportCertificates writes. An empty store makes allowsInsecureSsl report true. Static
 * helpers separately copy or write a private key and a public certificate under fixed names in the
 * certificates directory, and summarise each as a SHA-1 fingerprint.
 */
package io.zalnetia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCause;
import io.zalnetia.common.util.PemUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public class CertificateStore implements SslSocketFactoryProvider {

    /**
     * Fixed file names in the certificates directory; every install, save and path method resolves
     * against them, so a new key or certificate replaces the previous file.
     */
    private static final String PRIVATE_KEY_FILE_NAME = "private.key";
    private static final String PUBLIC_CERT_FILE_NAME = "public.crt";

    /**
     * Lives only in memory and nothing here persists it; importCertificates swaps in a fresh empty
     * store each time.
     */
    private KeyStore keyStore;

    public CertificateStore() {
        try {
            // Initialization errors are logged to both loggers and not rethrown, so construction
            // always completes.
            initKeyStore();
        } catch (UserErrorWithCause e) {
            Loggers.systemLogger.error("Cannot create keyStore", e);
            Loggers.userLogger.error("Cannot create keyStore");
        }
    }

    private void initKeyStore() throws UserErrorWithCause {
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty store; a KeyStore must be loaded before
            // its aliases, entries or size can be used.
            keyStore.load(null, null);
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            throw new UserErrorWithCause(UserErrorType.CANNOT_INITIALIZE_KEYSTORE, null, e);
        }
    }

    public Enumeration<String> getAliases() throws KeyStoreException {
        return keyStore.aliases();
    }

    public ArrayNode exportCertificates() throws IOException {
        // Result shape is an array of two-item arrays, e.g. [["root", "-----BEGIN
        // CERTIFICATE-----..."]], one per alias in the store's enumeration order.
        var response = new ObjectMapper().createArrayNode();
        try {
            Enumeration<String> en = keyStore.aliases();
            while (en.hasMoreElements()) {
                String alias = en.nextElement();
                // The cast relies on entries coming from setCertificate, which takes an
                // X509Certificate.
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                var entry = response.addArray();
                entry.add(alias);
                entry.add(PemUtil.certificateToPem(certificate));
            }
        } catch (KeyStoreException e) {
            // Only the message is carried into the IOException.
            throw new IOException(e.getMessage());
        }
        return response;
    }

    public void importCertificates(ArrayNode certificates) throws UserErrorWithCause {
        // Starting from a fresh empty store makes the import a replacement rather than a merge; if
        // a later element fails, the entries set before it remain and all earlier content is gone.
        initKeyStore();
        for (JsonNode certificate : certificates) {
            // Each element must be a JSON array holding the alias and then the PEM text, the shape
            // exportCertificates produces.
            if (!(certificate instanceof ArrayNode)) {
                throw new UserErrorWithCause(UserErrorType.CANNOT_DECODE_CERTIFICATE);
            }
            setCertificate(certificate.get(0).asText(), PemUtil.parseCertificatePem(certificate.get(1).asText()));
        }
    }

    public X509Certificate getCertificate(String alias) throws IOException {
        try {
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void setCertificate(String alias, X509Certificate certificate) throws UserErrorWithCause {
        try {
            // An existing trusted-certificate entry under the same alias is overwritten.
            keyStore.setCertificateEntry(alias, certificate);

        } catch (KeyStoreException e) {
            throw new UserErrorWithCause(UserErrorType.CANNOT_SAVE_CERTIFICATE, alias, e);
        }
    }

    public void removeCertificate(String alias) throws UserErrorWithCause {
        try {
            keyStore.deleteEntry(alias);

        } catch (KeyStoreException e) {
            throw new UserErrorWithCause(UserErrorType.CANNOT_REMOVE_CERTIFICATE, alias, e);
        }
    }

    @Override
    public SSLConnectionSocketFactory createSslSocketFactory() throws IOException {
        try {
            // Trust comes from this store's certificates alone; no key managers are passed, so no
            // client certificate is presented, and a new SecureRandom seeds the context.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] tm = tmf.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tm, new SecureRandom());
            return new SSLConnectionSocketFactory(sslContext);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            Loggers.systemLogger.error("Cannot create SSL socket factory", e);
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public boolean allowsInsecureSsl() {
        try {
            // True when nothing has been added, or when the size cannot be read.
            return keyStore.size() == 0;
        } catch (KeyStoreException e) {
            return true;
        }
    }

    //region certificate file utilities

    private static void copyToKeyDir(Path file, String fileName) throws IOException {
        // Creates the certificates directory if needed, then copies the file in under the fixed
        // name, replacing any existing file.
        var keyDir = AppDirs.getCertsDir();
        AppDirs.ensureDirectory(keyDir);
        var keyFile = keyDir.resolve(fileName);
        Files.copy(file, keyFile, StandardCopyOption.REPLACE_EXISTING);
        Loggers.systemLogger.info("'{}' copied to '{}'", file, keyFile);
    }

    private static void writeKeyFile(String data, String fileName) throws IOException {
        var keyDir = AppDirs.getCertsDir();
        AppDirs.ensureDirectory(keyDir);
        var keyFile = keyDir.resolve(fileName);
        // With no open options, writeString creates or truncates the file, so earlier contents are
        // replaced.
        Files.writeString(keyFile, data, StandardCharsets.UTF_8);
        Loggers.systemLogger.info("key data copied to '{}'", keyFile);
    }

    public static void installPrivateKey(Path keyFile) throws IOException {
        copyToKeyDir(keyFile, PRIVATE_KEY_FILE_NAME);
    }

    public static void savePrivateKey(String data) throws IOException {
        writeKeyFile(data, PRIVATE_KEY_FILE_NAME);
    }

    public static void installPublicCertificate(Path certFile) throws IOException {
        copyToKeyDir(certFile, PUBLIC_CERT_FILE_NAME);
    }

    public static void savePublicCertificate(String data) throws IOException {
        writeKeyFile(data, PUBLIC_CERT_FILE_NAME);
    }

    public static Path getPrivateKeyPath() {
        return AppDirs.getCertsDir().resolve(PRIVATE_KEY_FILE_NAME);
    }

    public static Path getPublicCertPath() {
        return AppDirs.getCertsDir().resolve(PUBLIC_CERT_FILE_NAME);
    }

    public static String getPrivateKeyText() {
        Path privateKeyPath = getPrivateKeyPath();
        // Returns status text instead of throwing: a fixed message when the file is missing or
        // cannot be read as a key, otherwise the SHA-1 fingerprint of the key's encoded bytes.
        if (!privateKeyPath.toFile().exists()) {
            return "File does not exist";
        }
        try {
            PrivateKey privateKey = PemUtil.readPemPrivateKeyFile(privateKeyPath.toString());
            return PemUtil.fingerprintSha1(privateKey.getEncoded());
        } catch (IOException | NoSuchAlgorithmException e) {
            Loggers.systemLogger.error("Cannot read private key", e);
            return "Invalid private key format";
        }
    }

    public static String getPublicCertText() {
        Path publicCertPath = getPublicCertPath();
        if (!publicCertPath.toFile().exists()) {
            return "File does not exist";
        }
        try {
            // Same contract as getPrivateKeyText, fingerprinting the certificate's DER encoding.
            X509Certificate certificate = PemUtil.readCertificateFile(publicCertPath.toString());
            return PemUtil.fingerprintSha1(certificate.getEncoded());
        } catch (IOException | CertificateEncodingException | NoSuchAlgorithmException e) {
            Loggers.systemLogger.error("Cannot read certificate", e);
            return "Invalid certificate format";
        }
    }

    //endregion
}
