package org.jalrenor.access.server.service.secrets;

import java.net.URI;
import java.util.Optional;

public interface VaultService {

    /**
     * @return the secret's value, or empty when the vault holds no such secret
     */
    Optional<String> getSecretValue(URI secretUri);
}
