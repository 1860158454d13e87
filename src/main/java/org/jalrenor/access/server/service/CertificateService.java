package org.jalrenor.access.server.service;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The server's root certificate and its private key.
 */
public interface CertificateService {

    Certificate getRootCertificate();

    PrivateKey getPrivateKey();
}
