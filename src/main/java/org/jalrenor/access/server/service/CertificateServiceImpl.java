/*
 * Gives the server's root certificate and private key, read lazily on the first getter call from
 * PEM files in the home's keys folder. When either file is missing, a fresh 2048-bit RSA pair and
 * a self-signed certificate are generated and written first. Both getters go through one
 * synchronized load that fills the two fields once.
 */
package org.jalrenor.access.server.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jalrenor.access.server.home.AccessHome;
import org.springframework.stereotype.Service;

/**
 * Root certificate and private key as PEM files in the home, created (RSA, self-signed) when missing.
 */
@Slf4j
@Service
public class CertificateServiceImpl implements CertificateService {

    /**
     * 3650 fixed days, a little under ten calendar years because leap days are not counted.
     */
    private static final Duration VALIDITY = Duration.ofDays(3650);

    private final AccessHome accessHome;
    private Certificate rootCertificate;
    private PrivateKey privateKey;

    public CertificateServiceImpl(AccessHome accessHome) {
        this.accessHome = accessHome;
    }

    @Override
    public Certificate getRootCertificate() {
        load();
        return rootCertificate;
    }

    @Override
    public PrivateKey getPrivateKey() {
        load();
        return privateKey;
    }

    private synchronized void load() {
        // Once loaded, the files are never read again, so replacing them on disk takes effect only
        // in a new instance.
        if (rootCertificate != null) {
            return;
        }
        File certFile = accessHome.getAccessRootCertFile();
        File keyFile = accessHome.getAccessPrivateKeyFile();
        try {
            // If only one of the two files exists, both are regenerated and the remaining one is
            // overwritten, keeping key and certificate from the same pair.
            if (!certFile.exists() || !keyFile.exists()) {
                create(certFile, keyFile);
            }
            try (InputStream in = new FileInputStream(certFile)) {
                rootCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            try (Reader reader = new FileReader(keyFile, StandardCharsets.UTF_8); PEMParser parser = new PEMParser(reader)) {
                // The cast expects an unencrypted PKCS#8 block, the form create writes, which
                // PEMParser returns as PrivateKeyInfo.
                privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
            }
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Cannot load the root certificate from " + certFile.getParent(), e);
        }
    }

    private void create(File certFile, File keyFile) throws IOException, GeneralSecurityException, OperatorCreationException {
        log.info("Creating a key pair and a self-signed root certificate in {}", certFile.getParent());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        X500Name name = new X500Name("CN=localhost");
        Instant now = Instant.now();
        // Issuer and subject are the same name, which makes it self-signed. The serial is a random
        // value of up to 64 bits. Validity starts a day before now, so a verifier whose clock is
        // up to a day behind still accepts it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                Date.from(now.plus(VALIDITY)), name, keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        if (!certFile.getParentFile().isDirectory() && !certFile.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + certFile.getParent());
        }
        // The key is written before the certificate, so if writing stops between them there is no
        // certificate file and the next load regenerates both.
        try (Writer writer = new FileWriter(keyFile, StandardCharsets.UTF_8); JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            pem.writeObject(new JcaPKCS8Generator(keyPair.getPrivate(), null));
        }
        // Clears read permission for everyone, then grants it to the owner alone; the second call
        // runs only if the first succeeded, and a failure is only logged, not thrown.
        if (!(keyFile.setReadable(false, false) && keyFile.setReadable(true, true))) {
            log.warn("Cannot make {} readable by its owner only", keyFile);
        }
        try (Writer writer = new FileWriter(certFile, StandardCharsets.UTF_8); JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            pem.writeObject(certificate);
        }
    }
}
