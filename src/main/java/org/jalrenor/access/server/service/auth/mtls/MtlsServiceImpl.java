package org.jalrenor.access.server.service.auth.mtls;

import org.springframework.stereotype.Service;

@Service
public class MtlsServiceImpl implements MtlsService {

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public String resolveUsername(String certificate) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }
}
