/*
 * Maps each file the server keeps to a fixed place under one home folder read from the settings.
 * The etc folder and etc/keys beneath it hold the id, keys, import and vault files, and mail sits
 * beside etc. Getters only build paths and never check or create anything on disk.
 */
package org.jalrenor.access.server.home;

import java.io.File;

import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * The server's home folder: setting access.home (or env ACCESS_HOME), else ./access-home.
 */
@Component
public class AccessHome {

    private final File etcDir;
    private final File keysDir;

    public AccessHome(PropertyResolver settings) {
        this.etcDir = new File(resolveHomeDir(settings), "etc");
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

    public File getImportFile() {
        return new File(etcDir, "import.json");
    }

    public File getVaultSecretsFile() {
        return new File(etcDir, "vault.properties");
    }

    public File getMailDir() {
        // The parent of etcDir is the home itself, so with home /srv/a this gives /srv/a/mail, not
        // a folder inside etc.
        return new File(etcDir.getParentFile(), "mail");
    }

    public File getAdminTokenFile() {
        return new File(keysDir, "admin.token");
    }

    /**
     * The optional settings file of the home, read before the program's beans are made.
     */
    public static File getSettingsFile(PropertyResolver settings) {
        return new File(new File(resolveHomeDir(settings), "etc"), "access.properties");
    }

    private static File resolveHomeDir(PropertyResolver settings) {
        // A relative value resolves against the working directory and is not normalized: started
        // from /opt, the default becomes /opt/./access-home.
        return new File(settings.getProperty("access.home", "./access-home")).getAbsoluteFile();
    }
}
