package org.jalrenor.access.server.config.immutable;

import lombok.Getter;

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

    @Getter
    public static class Grpc {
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
        private ConfigClientProjectDestinationRolesRequiredVersions projectDestinationRoles =
                new ConfigClientProjectDestinationRolesRequiredVersions();
        private ConfigClientProjectMlRoleActionsRequiredVersions projectMlRoleActions =
                new ConfigClientProjectMlRoleActionsRequiredVersions();
    }

    @Getter
    public static class Project {
        private long bidiTimeoutMillis = 30000;
    }
}
