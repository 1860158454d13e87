/*
 * Supplies the TLS material for both ends of the RPC channel. The in-memory certificate, both
 * trusted-certificate arrays and both private keys come from CertificateService's root certificate
 * and its single private key, so client and server present and trust the same identity. The two
 * file getters return paths kept by AccessHome instead. getServerAuthority derives a host name by
 * matching the root certificate's subject alternative names against its subject DN.
 */
package org.jalrenor.access.server.rpc.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.migration.CertificateMigration;
import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.service.CertificateService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessKeyPairProvider implements KeyPairProvider {

    private static final Logger log = LoggerFactory.getLogger(AccessKeyPairProvider.class);

    private final CertificateService certificateService;
    private final CertificateMigration migration;
    private final AccessHome accessHome;

    @Autowired
    public AccessKeyPairProvider(CertificateService certificateService, CertificateMigration certificateMigration, AccessHome accessHome) {
        this.certificateService = certificateService;
        this.migration = certificateMigration;
        this.accessHome = accessHome;
    }

    @Override
    public X509Certificate[] getClientTrustedCert() throws CertificateException {
        return getAccessX509Certificate();
    }


    /**
     * Wraps the root certificate in a one-element array, which is the only trust anchor for both
     * client and server checks. The cast assumes the root certificate is X.509 and throws
     * ClassCastException otherwise.
     */
    private X509Certificate[] getAccessX509Certificate() {

        X509Certificate certificate = (X509Certificate)certificateService.getRootCertificate();

        X509Certificate[] x509Certificates = new X509Certificate[1];
        x509Certificates[0] = certificate;
        return x509Certificates;
    }


    @Override
    public InputStream getClientCert() {
        Certificate certificate = certificateService.getRootCertificate();
        try {
            // Each call gets a fresh stream over the certificate's encoded form, which is DER for
            // X.509. An encoding failure is rethrown unchecked because this method declares no
            // checked exception.
            return new ByteArrayInputStream(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getClientKey() {

        PrivateKey privateKey = certificateService.getPrivateKey();

        // The stream carries the key's standard encoding, which is PKCS#8 for the usual JCA
        // private keys.
        return new ByteArrayInputStream(privateKey.getEncoded());
    }

    @Override
    public PrivateKey getClientPrivateKey() {
        return certificateService.getPrivateKey();
    }

    @Override
    public PrivateKey getServerPrivateKey() {
        // The server signs with the same key as the client, matching the shared root certificate.
        return certificateService.getPrivateKey();
    }

    @Override
    public File getServerCert() {
        return accessHome.getAccessRootCertFile();
    }

    @Override
    public File getServerKey() {
        return accessHome.getAccessPrivateKeyFile();
    }

    @Override
    public X509Certificate[] getServerTrustedCert() throws CertificateException {
        return getAccessX509Certificate();
    }

    @Override
    public String getServerAuthority() {
        X509Certificate certificate = (X509Certificate)certificateService.getRootCertificate();
        String subjectName = certificate.getSubjectDN().getName();
        // If no alternative name matches, the result is the full subject DN string, for example
        // CN=access.local,O=Example.
        String authority = subjectName;
        //Try to extract host name from alternative DNS names
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            // getSubjectAlternativeNames returns null when the certificate has no such extension,
            // and the DN fallback is then kept.
            if (altNames != null) {
                // Each entry is a list of an Integer type code and a value. Only String values,
                // such as DNS names, are compared. A later match overwrites an earlier one, so the
                // last alternative name found inside the DN wins. For example, subject CN=host1
                // with names host1 and host2 yields host1.
                for (List<?> altName : altNames) {
                    for (Object elem : altName) {
                        if (elem instanceof String) {
                            if (subjectName.contains(elem.toString())) {
                                authority = (String)elem;
                            }
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // A parse failure is logged and rethrown unchecked rather than falling back to the DN.
            log.error("Couldn't parse certificate for subject alternative names: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return authority;
    }
}
