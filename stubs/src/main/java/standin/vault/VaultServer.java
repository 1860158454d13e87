// Stand-in for the vault server the program reads its secrets from: no vault server runs here, so
// the secrets are the lines "path=value" of a properties file, read on each request.
package standin.vault;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

public class VaultServer {

    private final File secretsFile;

    public VaultServer(File secretsFile) {
        this.secretsFile = secretsFile;
    }

    public Optional<String> readSecret(String path) {
        if (!secretsFile.isFile()) {
            return Optional.empty();
        }
        Properties secrets = new Properties();
        try (Reader reader = new FileReader(secretsFile, StandardCharsets.UTF_8)) {
            secrets.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the secrets in " + secretsFile, e);
        }
        return Optional.ofNullable(secrets.getProperty(path));
    }
}
