package org.jalrenor.access.server.home;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * The server's home folder: system property access.home, else env ACCESS_HOME, else ./access-home.
 */
@Component
public class AccessHome {

    private final File etcDir;
    private final File keysDir;

    public AccessHome() {
        this.etcDir = new File(resolveHomeDir().getAbsoluteFile(), "etc");
        this.keysDir = new File(etcDir, "keys");
    }

    public File getAccessRootCertFile() {
        return new File(keysDir, "root.crt");
    }

    public File getAccessPrivateKeyFile() {
        return new File(keysDir, "private.key");
    }

    public File getAccessServerIdFile() {
        return new File(etcDir, "service_id");
    }

    private static File resolveHomeDir() {
        String home = System.getProperty("access.home");
        if (home == null || home.isBlank()) {
            home = System.getenv("ACCESS_HOME");
        }
        if (home == null || home.isBlank()) {
            home = "./access-home";
        }
        return new File(home);
    }
}
