package io.zalnetia.common.util;

import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCause;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes X.509 certificates and PKCS#8 private keys in PEM form.
 */
public class PemUtil {

    private static final String CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String CERT_END = "-----END CERTIFICATE-----";
    private static final String KEY_BEGIN = "-----BEGIN PRIVATE KEY-----";
    private static final String KEY_END = "-----END PRIVATE KEY-----";
    private static final Pattern KEY_BLOCK = Pattern.compile(
            "-----BEGIN PRIVATE KEY-----([A-Za-z0-9+/=\\s]+)-----END PRIVATE KEY-----");
    private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "Ed25519", "DSA"};

    private PemUtil() {
    }

    private static X509Certificate parseCertificate(InputStream in) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * Reads a PEM (or DER) certificate file.
     */
    public static X509Certificate readCertificateFile(String path) throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            return parseCertificate(in);
        } catch (CertificateException e) {
            throw new IOException("Cannot decode certificate " + path, e);
        }
    }

    /**
     * Parses PEM text holding one certificate.
     */
    public static X509Certificate parseCertificatePem(String pem) throws UserErrorWithCause {
        if (pem == null) {
            throw new UserErrorWithCause(UserErrorType.CANNOT_DECODE_CERTIFICATE);
        }
        try {
            return parseCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException | RuntimeException e) {
            throw new UserErrorWithCause(UserErrorType.CANNOT_DECODE_CERTIFICATE, null, e);
        }
    }

    /**
     * The certificate as PEM text, its Base64 body wrapped at 64 characters.
     */
    public static String certificateToPem(X509Certificate certificate) throws IOException {
        try {
            return toPem(CERT_BEGIN, CERT_END, certificate.getEncoded());
        } catch (CertificateException e) {
            throw new IOException("Cannot encode certificate", e);
        }
    }

    /**
     * Checks that the text is one certificate and gives it back in canonical PEM form.
     */
    public static String normalizeCertificatePem(String pem) throws UserErrorWithCause, IOException {
        return certificateToPem(parseCertificatePem(pem));
    }

    /**
     * Reads a PKCS#8 private key ("BEGIN PRIVATE KEY") from a PEM file.
     */
    public static PrivateKey readPemPrivateKeyFile(String path) throws IOException, NoSuchAlgorithmException {
        return parsePrivateKey(Files.readString(Path.of(path), StandardCharsets.US_ASCII));
    }

    /**
     * Checks that the text is one PKCS#8 private key and gives it back in canonical PEM form.
     */
    public static String normalizePrivateKeyPem(String pem) throws IOException, NoSuchAlgorithmException {
        return toPem(KEY_BEGIN, KEY_END, parsePrivateKey(pem).getEncoded());
    }

    private static PrivateKey parsePrivateKey(String pem) throws IOException, NoSuchAlgorithmException {
        Matcher m = KEY_BLOCK.matcher(pem == null ? "" : pem);
        if (!m.find()) {
            throw new IOException("No PKCS#8 private key found");
        }
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(m.group(1).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad private key encoding", e);
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        for (String algorithm : KEY_ALGORITHMS) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (InvalidKeySpecException e) {
                // try the next algorithm
            }
        }
        throw new IOException("Unsupported private key algorithm");
    }

    /**
     * SHA-1 of the bytes as colon-separated upper-case hex pairs.
     */
    public static String fingerprintSha1(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }

    private static String toPem(String begin, String end, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return begin + "\n" + body + "\n" + end + "\n";
    }
}
