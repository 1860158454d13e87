package org.jalrenor.access.server.service.secrets;

import java.net.URI;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class VaultServiceImpl implements VaultService {

    @Override
    public Optional<String> getSecretValue(URI secretUri) {
        throw new UnsupportedOperationException("Cluster calls");
    }
}
