/*
 * Supplies this server's service id. The first call reads it from the id file in the home, or,
 * when that file is absent, generates a random id of type access and writes it there. Later calls
 * reuse the cached value. Synchronization makes concurrent first callers share one id rather than
 * each creating its own.
 */
package org.jalrenor.access.server.home;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.springframework.stereotype.Component;

/**
 * The service id of this server, kept in the access home; created on first use.
 */
@Slf4j
@Component
public class AccessNodeIdProvider {

    private static final String SERVICE_TYPE = "access";

    private final AccessHome accessHome;
    private ServiceId accessServerId;

    public AccessNodeIdProvider(AccessHome accessHome) {
        this.accessHome = accessHome;
    }

    public synchronized ServiceId getAccessServerId() {
        if (accessServerId == null) {
            accessServerId = loadOrCreate(accessHome.getAccessServerIdFile());
        }
        return accessServerId;
    }

    private static ServiceId loadOrCreate(File file) {
        try {
            if (file.exists()) {
                // Trimming keeps trailing whitespace or a newline in the file out of the parsed
                // name.
                return ServiceId.fromFormattedName(Files.readString(file.toPath(), StandardCharsets.UTF_8).trim());
            }
            ServiceId serviceId = new ServiceId(SERVICE_TYPE, UUID.randomUUID().toString());
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), serviceId.getFormattedName(), StandardCharsets.UTF_8);
            log.info("Created the access server id {}", serviceId);
            return serviceId;
        } catch (IOException e) {
            // A read, directory or write failure surfaces unchecked and accessServerId stays null,
            // so the next call tries again.
            throw new UncheckedIOException("Cannot read or write the access server id in " + file, e);
        }
    }
}
