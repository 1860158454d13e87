package org.jalrenor.access.server.rpc.common;

import java.io.File;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Client material comes as streams or parsed objects, and server material as files or parsed
 * objects.
 */
public interface KeyPairProvider {
    // Certificate chain for client
    X509Certificate[] getClientTrustedCert() throws CertificateException;

    // Client certificate chain
    InputStream getClientCert();

    // Private key for the client certificate
    InputStream getClientKey();

    // Client private key
    PrivateKey getClientPrivateKey();

    // Server private key
    PrivateKey getServerPrivateKey();

    /**
     * Unlike the client side, the server certificate and key are handed over as files.
     */
    File getServerCert();

    File getServerKey();

    // Server certificate chain
    X509Certificate[] getServerTrustedCert() throws CertificateException;

    // Authority for SSL
    String getServerAuthority();
}
