package org.jalrenor.access.server.service.secrets;

import java.net.URI;
import java.util.Optional;

import org.springframework.stereotype.Service;

import standin.vault.VaultServer;

/**
 * Resolves a secret URI such as vault://db/password to the secret at its path (db/password).
 */
@Service
public class VaultServiceImpl implements VaultService {

    private final VaultServer vaultServer;

    public VaultServiceImpl(VaultServer vaultServer) {
        this.vaultServer = vaultServer;
    }

    @Override
    public Optional<String> getSecretValue(URI secretUri) {
        return vaultServer.readSecret(secretUri.getSchemeSpecificPart().replaceFirst("^/+", ""));
    }
}
