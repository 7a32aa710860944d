package io.zalnetia.tray.common;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.zalnetia.common.AppDirs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * TLS for the loopback link between the agent and its tray icon. The agent makes its own key
 * and self-signed certificate once and keeps them in the local config dir; the tray icon trusts
 * exactly the certificate found there, read when it connects.
 */
public final class SslContexts {
    private static final String KEY_FILE = "tray-icon.key";
    private static final String CERT_FILE = "tray-icon.crt";
    private static final Duration VALIDITY = Duration.ofDays(3650);

    private SslContexts() {
    }

    public static SslContext serverContext() {
        return serverContext(AppDirs.getLocalConfigDir());
    }

    public static SslContext clientContext() {
        return clientContext(AppDirs.getLocalConfigDir());
    }

    static synchronized SslContext serverContext(Path dir) {
        try {
            Path keyFile = dir.resolve(KEY_FILE);
            Path certFile = dir.resolve(CERT_FILE);
            if (!Files.exists(keyFile) || !Files.exists(certFile)) {
                createIdentity(keyFile, certFile);
            }
            PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile)));
            return SslContextBuilder.forServer(key, readCertificate(certFile)).build();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot set up the tray icon server TLS", ex);
        }
    }

    static SslContext clientContext(Path dir) {
        try {
            return SslContextBuilder.forClient().trustManager(new StoredCertificateTrust(dir.resolve(CERT_FILE))).build();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static X509Certificate readCertificate(Path certFile) throws IOException, CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile)));
    }

    /**
     * The key file is readable by its owner only where the file system allows it.
     */
    private static void createIdentity(Path keyFile, Path certFile) throws IOException, GeneralSecurityException {
        Files.createDirectories(keyFile.getParent());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] certificate = selfSign(pair);

        Path tmpKey = Files.createTempFile(keyFile.getParent(), KEY_FILE, ".tmp");
        try {
            Files.setPosixFilePermissions(tmpKey, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
        }
        Files.write(tmpKey, pair.getPrivate().getEncoded());
        Files.move(tmpKey, keyFile, StandardCopyOption.REPLACE_EXISTING);
        Files.write(certFile, certificate);
    }

    private static byte[] selfSign(KeyPair pair) throws IOException, GeneralSecurityException {
        var algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        var name = new X500Name("CN=localhost");
        Instant now = Instant.now();
        var tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
        tbsGenerator.setIssuer(name);
        tbsGenerator.setSubject(name);
        tbsGenerator.setStartDate(new Time(Date.from(now.minus(Duration.ofDays(1)))));
        tbsGenerator.setEndDate(new Time(Date.from(now.plus(VALIDITY))));
        tbsGenerator.setSignature(algorithm);
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs.getEncoded());

        var certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        return new DERSequence(certificate).getEncoded();
    }

    /**
     * Trusts the one certificate the agent stored, whatever host name it was reached by: the link
     * is loopback only.
     */
    private static final class StoredCertificateTrust extends X509ExtendedTrustManager {
        private final Path certFile;

        StoredCertificateTrust(Path certFile) {
            this.certFile = certFile;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            X509Certificate stored;
            try {
                stored = readCertificate(certFile);
            } catch (IOException ex) {
                throw new CertificateException("Cannot read the tray icon certificate " + certFile, ex);
            }
            if (chain == null || chain.length == 0 || !stored.equals(chain[0])) {
                throw new CertificateException("The tray icon server is not the local agent");
            }
            chain[0].checkValidity();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not used");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
