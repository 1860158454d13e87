package org.jalrenor.access.server.service.auth.mtls;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

/**
 * Client-certificate logins: whether they are on, and the username a certificate stands for.
 */
public interface MtlsService {

    boolean isEnabled();

    String resolveUsername(String certificate) throws UnsupportedEncodingException, CertificateException;
}
