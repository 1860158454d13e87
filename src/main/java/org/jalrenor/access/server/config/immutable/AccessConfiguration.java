/*
 * Holds the server's settings as a tree of nested objects with built-in defaults. from() builds a
 * fresh tree, reads each known key from a PropertyResolver and keeps the default when a key is
 * absent. The four client-min-version groups are filled by readClientVersions from keys sharing
 * one prefix per group. Only getters are generated on these classes; from() writes the private
 * fields directly, and the version objects alone have setters.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;

import org.springframework.core.env.PropertyResolver;

/**
 * The server's settings, with their defaults; read-only to the code.
 */
@Getter
public class AccessConfiguration {
    private Grpc grpc = new Grpc();
    private Token token = new Token();
    private Security security = new Security();
    private ClientMinVersions clientMinVersions = new ClientMinVersions();
    private Project project = new Project();

    /**
     * The defaults above, overridden by the settings that are given.
     */
    public static AccessConfiguration from(PropertyResolver settings) {
        AccessConfiguration c = new AccessConfiguration();
        // getProperty with a default returns the field's current value when the key is missing,
        // and fails when the text cannot be converted, e.g. "abc" for the port.
        c.grpc.grpcEnabled = settings.getProperty("access.grpc.enabled", Boolean.class, c.grpc.grpcEnabled);
        c.grpc.port = settings.getProperty("access.grpc.port", Integer.class, c.grpc.port);
        c.token.revocation.revocableExpiryThreshold = settings.getProperty("access.token.revocable-expiry-threshold",
                Long.class, c.token.revocation.revocableExpiryThreshold);
        // These three keys fall back to a literal false rather than the field, which holds the
        // same value.
        c.security.userLockPolicy.clientLoginSuspensionEnabled = settings.getProperty(
                "access.security.client-login-suspension-enabled", Boolean.class, false);
        c.security.allowAnonymousInProjects = settings.getProperty("access.security.allow-anonymous-in-projects",
                Boolean.class, false);
        c.security.affectedEntityExtractor.invalidateAllUserGroupsOnUserUpdate = settings.getProperty(
                "access.security.invalidate-all-user-groups-on-user-update", Boolean.class, false);
        c.project.bidiTimeoutMillis = settings.getProperty("access.project.bidi-timeout-millis", Long.class,
                c.project.bidiTimeoutMillis);
        // Reads four keys under the prefix, e.g.
        // access.client-min-versions.project-destination-roles.go; a missing version key sets
        // null, a missing exclude-for-all-versions key sets false.
        readClientVersions(settings, "access.client-min-versions.project-destination-roles.",
                c.clientMinVersions.projectDestinationRoles::setGo, c.clientMinVersions.projectDestinationRoles::setJava,
                c.clientMinVersions.projectDestinationRoles::setNodejs,
                c.clientMinVersions.projectDestinationRoles::setExcludeForAllVersions);
        // Map.of iterates in no fixed order, which does not matter since each entry writes only
        // its own object.
        for (var entry : Map.of("project-ml-role-actions", c.clientMinVersions.projectMlRoleActions,
                "project-application-roles", c.clientMinVersions.projectApplicationRoles,
                "project-app-trust-policy-roles", c.clientMinVersions.projectAppTrustPolicyRoles).entrySet()) {
            readClientVersions(settings, "access.client-min-versions." + entry.getKey() + ".", entry.getValue()::setGo,
                    entry.getValue()::setJava, entry.getValue()::setNodejs, entry.getValue()::setExcludeForAllVersions);
        }
        return c;
    }

    /**
     * Versions are stored as the raw strings given and are not checked here.
     */
    private static void readClientVersions(PropertyResolver settings, String prefix, Consumer<String> go,
                                           Consumer<String> java, Consumer<String> nodejs, Consumer<Boolean> excludeAll) {
        go.accept(settings.getProperty(prefix + "go"));
        java.accept(settings.getProperty(prefix + "java"));
        nodejs.accept(settings.getProperty(prefix + "nodejs"));
        excludeAll.accept(settings.getProperty(prefix + "exclude-for-all-versions", Boolean.class, false));
    }

    @Getter
    public static class Grpc {
        /**
         * gRPC is on by default, on port 9090.
         */
        private boolean grpcEnabled = true;
        private int port = 9090;
    }

    @Getter
    public static class Token {
        private Revocation revocation = new Revocation();
    }

    @Getter
    public static class Revocation {
        private long revocableExpiryThreshold = 21600;
    }

    @Getter
    public static class Security {
        private UserLockPolicy userLockPolicy = new UserLockPolicy();
        private AffectedEntityExtractor affectedEntityExtractor = new AffectedEntityExtractor();
        private Boolean allowAnonymousInProjects = false;
    }

    @Getter
    public static class UserLockPolicy {
        private Boolean clientLoginSuspensionEnabled = false;
    }

    @Getter
    public static class AffectedEntityExtractor {
        private Boolean invalidateAllUserGroupsOnUserUpdate = false;
    }

    @Getter
    public static class ClientMinVersions {
        /**
         * Only projectDestinationRoles has its own type; the other three share the ML role actions
         * type, which lets the single loop in from() fill them.
         */
        private ConfigClientProjectDestinationRolesRequiredVersions projectDestinationRoles =
                new ConfigClientProjectDestinationRolesRequiredVersions();
        private ConfigClientProjectMlRoleActionsRequiredVersions projectMlRoleActions =
                new ConfigClientProjectMlRoleActionsRequiredVersions();
        private ConfigClientProjectMlRoleActionsRequiredVersions projectApplicationRoles =
                new ConfigClientProjectMlRoleActionsRequiredVersions();
        private ConfigClientProjectMlRoleActionsRequiredVersions projectAppTrustPolicyRoles =
                new ConfigClientProjectMlRoleActionsRequiredVersions();
    }

    @Getter
    public static class Project {
        /**
         * 30000 ms, i.e. 30 s, unless access.project.bidi-timeout-millis is given.
         */
        private long bidiTimeoutMillis = 30000;
    }
}
