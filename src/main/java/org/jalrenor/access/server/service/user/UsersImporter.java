/*
 * Seeds the user store when the Spring context is refreshed. If the home has an import file, it is
 * read as JSON into the nested records, its groups are added through the group service, its users
 * are added through addUser, and then an ImportEndEvent is published. Missing lists, realms,
 * statuses, group lists and custom data fall back to empty or default values, so an entry may give
 * little more than a username and password. A file that cannot be read ends the import with an
 * unchecked exception, and no event is published.
 */
package org.jalrenor.access.server.service.user;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.service.group.GroupsServiceImpl;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Reads the users and groups of the home's import file (etc/import.json) at start, then publishes
 * {@link ImportEndEvent}.
 */
@Slf4j
@Component
public class UsersImporter {

    private final AccessHome accessHome;
    private final UsersServiceImpl usersService;
    private final GroupsServiceImpl groupsService;
    private final ApplicationEventPublisher eventPublisher;

    public UsersImporter(AccessHome accessHome, UsersServiceImpl usersService, GroupsServiceImpl groupsService,
                         ApplicationEventPublisher eventPublisher) {
        this.accessHome = accessHome;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * JSON shape of the import file; either top-level list may be left out, and Jackson then
     * leaves it null.
     */
    record ImportFile(List<ImportedUser> users, List<ImportedGroup> groups) {
    }

    record ImportedUser(String username, String password, String email, String status, String realm,
                        List<String> groups, Map<String, String> customData) {
    }

    record ImportedGroup(String name, String externalId, boolean autoJoin, boolean adminPrivileges,
                         Map<String, String> customData) {
    }

    /**
     * With no import file (a missing path or a directory) this returns before reading, so no
     * ImportEndEvent is published.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void importOnStart() {
        File file = accessHome.getImportFile();
        if (!file.isFile()) {
            return;
        }
        ImportFile data;
        try {
            data = new ObjectMapper().readValue(file, ImportFile.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the import file " + file, e);
        }
        // Null lists become empty, so the loops and the counts in the log line need no null
        // checks.
        List<ImportedGroup> groups = Objects.requireNonNullElse(data.groups(), List.of());
        List<ImportedUser> users = Objects.requireNonNullElse(data.users(), List.of());
        // Groups go in before users, so every group the file lists already exists by the time a
        // user naming it is added.
        groups.forEach(group -> groupsService.addGroup(group.name(), group.externalId(), group.autoJoin(),
                group.adminPrivileges(), Objects.requireNonNullElse(group.customData(), Map.of())));
        // The status is matched by upper-cased constant name, so "disabled" works like "DISABLED";
        // an unknown name makes valueOf throw and stops the import. The realm defaults to
        // "internal", duplicate group names collapse in the set, custom data is stored neither
        // sensitive nor cluster-local, and a missing password is stored as null.
        users.forEach(user -> usersService.addUser(User.builder()
                .username(user.username())
                .email(user.email())
                .status(user.status() == null ? UserStatus.ENABLED : UserStatus.valueOf(user.status().toUpperCase(Locale.ROOT)))
                .realm(new User.Realm(Objects.requireNonNullElse(user.realm(), "internal")))
                .groups(Objects.requireNonNullElse(user.groups(), List.<String>of()).stream()
                        .map(UserGroup::new).collect(Collectors.toSet()))
                .customData(Objects.requireNonNullElse(user.customData(), Map.<String, String>of()).entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> new User.CustomData(e.getValue(), false, false))))
                .build(), user.password()));
        log.info("Imported {} users and {} groups from {}", users.size(), groups.size(), file);
        eventPublisher.publishEvent(new ImportEndEvent());
    }
}
