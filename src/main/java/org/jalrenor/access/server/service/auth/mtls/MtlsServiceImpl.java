/*
 * Resolves a client certificate to a username. Both settings are read on every call rather than
 * once. The certificate is URL-decoded and parsed as X.509, and the username pattern is matched
 * against the subject's distinguished name.
 */
package org.jalrenor.access.server.service.auth.mtls;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

/**
 * Client-certificate logins, on by the setting access.security.mtls.enabled; the username is the
 * first group of access.security.mtls.username-pattern found in the certificate's subject.
 */
@Service
public class MtlsServiceImpl implements MtlsService {

    private final PropertyResolver settings;

    public MtlsServiceImpl(PropertyResolver settings) {
        this.settings = settings;
    }

    @Override
    public boolean isEnabled() {
        // Off unless the setting is present and true.
        return settings.getProperty("access.security.mtls.enabled", Boolean.class, false);
    }

    /**
     * The certificate comes URL-encoded, in PEM or DER form.
     */
    @Override
    public String resolveUsername(String certificate) throws UnsupportedEncodingException, CertificateException {
        String decoded = URLDecoder.decode(certificate, StandardCharsets.UTF_8.name());
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decoded.getBytes(StandardCharsets.UTF_8)));
        // The subject name is in RFC 2253 form; with the default pattern, "CN=svc1,OU=ops" gives
        // "svc1", since the group stops at the first comma.
        Matcher matcher = Pattern.compile(settings.getProperty("access.security.mtls.username-pattern", "CN=([^,]+)"))
                .matcher(x509.getSubjectX500Principal().getName());
        // Returns null when nothing matches or the pattern has no capturing group.
        return matcher.find() && matcher.groupCount() > 0 ? matcher.group(1) : null;
    }
}
