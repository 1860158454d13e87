/*
 * Holds two independent groups of static helpers. One rejects a project display name already used
 * by a different project in any of the given services. The other strips sets of role actions from
 * roles, both in a RolesEntity list and in a project's role map, by clearing their bits in each
 * environment's BitSet and long mask. isFilterNeeded decides from the calling client's type and
 * version whether destination actions must be hidden, comparing dotted versions numerically.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * Project helpers: the unique display name check, and the filters that strip role actions an
 * older client does not know (applications, trust policies, destinations, ML).
 */
public final class ProjectUtils {

    private static final Set<RoleActions> APPLICATION_ACTIONS = EnumSet.of(
            RoleActions.READ_APPLICATION,
            RoleActions.CREATE_APPLICATION,
            RoleActions.DELETE_APPLICATION,
            RoleActions.PROMOTE_APPLICATION,
            RoleActions.BIND_APPLICATION,
            RoleActions.CREATE_APPLICATION_VERSION,
            RoleActions.READ_APPLICATION_VERSION,
            RoleActions.ANNOTATE_APPLICATION_VERSION,
            RoleActions.DELETE_APPLICATION_VERSION,
            RoleActions.PROMOTE_APPLICATION_VERSION,
            RoleActions.RELEASE_APPLICATION_VERSION);

    private static final Set<RoleActions> APP_TRUST_POLICY_ACTIONS = EnumSet.of(
            RoleActions.READ_APPTRUST_POLICY,
            RoleActions.CREATE_APPTRUST_POLICY,
            RoleActions.DELETE_APPTRUST_POLICY);

    private static final Set<RoleActions> DESTINATION_ACTIONS = EnumSet.of(
            RoleActions.DISTRIBUTE_DESTINATION,
            RoleActions.DELETE_DESTINATION);

    /**
     * Built from the enum names, so any RoleActions constant whose name ends in "_ML" is stripped
     * by disableMl without listing it here.
     */
    private static final Set<RoleActions> ML_ACTIONS = Arrays.stream(RoleActions.values())
            .filter(action -> action.name().endsWith("_ML"))
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(RoleActions.class)));

    private ProjectUtils() {
    }

    /**
     * Fails with AlreadyExistsException when another project already has the display name.
     */
    public static void validateProjectNameNotExists(String projectKey, String name, ProjectService... services) {
        // A blank name is never checked, so it can be shared by any number of projects.
        if (StringUtils.isBlank(name)) {
            return;
        }
        for (ProjectService service : services) {
            // Null entries in the varargs are skipped, so callers can pass a service that may be
            // absent.
            if (service == null) {
                continue;
            }
            // The project's own key is filtered out, so saving a project under its current name
            // passes.
            service.convertNameToProjectKey(name)
                    .filter(existingKey -> !existingKey.equals(projectKey))
                    .ifPresent(existingKey -> {
                        throw new AlreadyExistsException("Project name '" + name + "' is already used by project '" + existingKey + "'");
                    });
        }
    }

    /**
     * Whether destination actions must be hidden from the calling client: always when
     * excludeForAllVersions is set, else when the client's version is below the minimum set for
     * its language (go, java or nodejs).
     */
    public static boolean isFilterNeeded(String goMinVersion, String javaMinVersion, String nodejsMinVersion,
                                         Boolean excludeForAllVersions, AccessClientVersionProvider versionProvider) {
        // Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(excludeForAllVersions)) {
            return true;
        }
        if (versionProvider == null) {
            return false;
        }
        String clientType = versionProvider.getClientType();
        String clientVersion = versionProvider.getClientVersion();
        // Without a known client type and version nothing is hidden.
        if (StringUtils.isAnyBlank(clientType, clientVersion)) {
            return false;
        }
        // Matching ignores case; an unknown type yields null, and a blank minimum means no
        // filtering.
        String minVersion = switch (clientType.toLowerCase()) {
            case "go" -> goMinVersion;
            case "java" -> javaMinVersion;
            case "nodejs", "node", "node.js" -> nodejsMinVersion;
            default -> null;
        };
        // Example: a "java" client at "1.9.2" with minimum "1.10.0" compares 1 to 1, then 9 to 10,
        // giving -1, so the filter is needed.
        return StringUtils.isNotBlank(minVersion) && compareVersions(clientVersion, minVersion) < 0;
    }

    /**
     * Compares dotted versions numerically, part by part ("1.10.0" is above "1.9"); a missing part
     * counts as zero and a part's non-digit suffix is ignored.
     */
    private static int compareVersions(String version, String otherVersion) {
        String[] parts = version.trim().split("\\.");
        String[] otherParts = otherVersion.trim().split("\\.");
        // Runs to the longer version; "1.2" and "1.2.0" compare equal because the missing third
        // part counts as 0.
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            long part = i < parts.length ? leadingNumber(parts[i]) : 0;
            long otherPart = i < otherParts.length ? leadingNumber(otherParts[i]) : 0;
            if (part != otherPart) {
                return Long.compare(part, otherPart);
            }
        }
        return 0;
    }

    /**
     * Each disable method filters one fixed action set; the RolesEntity and ProjectEntity variants
     * differ only in how roles are held.
     */
    public static RolesEntity disableApplication(RolesEntity roles) {
        return withoutActions(roles, APPLICATION_ACTIONS);
    }

    public static RolesEntity disableAppTrustPolicy(RolesEntity roles) {
        return withoutActions(roles, APP_TRUST_POLICY_ACTIONS);
    }

    public static RolesEntity disableDestinations(RolesEntity roles) {
        return withoutActions(roles, DESTINATION_ACTIONS);
    }

    public static RolesEntity disableMl(RolesEntity roles) {
        return withoutActions(roles, ML_ACTIONS);
    }

    public static ProjectEntity disableApplicationForProject(ProjectEntity project) {
        return withoutActions(project, APPLICATION_ACTIONS);
    }

    public static ProjectEntity disableAppTrustPolicyForProject(ProjectEntity project) {
        return withoutActions(project, APP_TRUST_POLICY_ACTIONS);
    }

    public static ProjectEntity disableDestinations(ProjectEntity project) {
        return withoutActions(project, DESTINATION_ACTIONS);
    }

    public static ProjectEntity disableMlForProject(ProjectEntity project) {
        return withoutActions(project, ML_ACTIONS);
    }

    private static RolesEntity withoutActions(RolesEntity roles, Set<RoleActions> actions) {
        if (roles == null || roles.getRoles() == null) {
            return roles;
        }
        // Every role is mapped, none removed; a role may end up with no actions left.
        List<RoleEntity> filtered = roles.getRoles().stream().map(role -> withoutActions(role, actions)).toList();
        return roles.toBuilder().roles(filtered).build();
    }

    private static ProjectEntity withoutActions(ProjectEntity project, Set<RoleActions> actions) {
        if (project == null || project.getRoles() == null) {
            return project;
        }
        // LinkedHashMap keeps the project's role order and names.
        Map<String, RoleEntity> filtered = new LinkedHashMap<>();
        project.getRoles().forEach((name, role) -> filtered.put(name, withoutActions(role, actions)));
        // clearRoles precedes roles(filtered), so the builder takes only the filtered map, not the
        // copied roles plus it.
        return project.toBuilder().clearRoles().roles(filtered).build();
    }

    private static RoleEntity withoutActions(RoleEntity role, Set<RoleActions> actions) {
        // A role with null environment actions is returned unchanged.
        if (role == null || role.getEnvironmentActions() == null) {
            return role;
        }
        List<EnvironmentRoleEntity> environments = role.getEnvironmentActions().stream()
                .map(environment -> withoutActions(environment, actions))
                .toList();
        return role.toBuilder().environmentActions(environments).build();
    }

    private static EnvironmentRoleEntity withoutActions(EnvironmentRoleEntity environment, Set<RoleActions> actions) {
        if (environment == null) {
            return null;
        }
        // Clones the BitSet so the given environment's bits stay untouched; a null set becomes
        // empty.
        BitSet bitSet = environment.getBitSetActions() == null ? new BitSet() : (BitSet) environment.getBitSetActions().clone();
        long mask = environment.getMask();
        for (RoleActions action : actions) {
            bitSet.clear((int) action.getBitPosition());
            // The mask is a long, and Java masks a long shift count to its low six bits, so a
            // position of 64 or more would clear a wrong bit; such actions are cleared only in the
            // BitSet. Example: position 3 clears 8 from the mask.
            if (action.getBitPosition() < Long.SIZE) {
                mask &= ~(1L << action.getBitPosition());
            }
        }
        return environment.toBuilder().bitSetActions(bitSet).mask(mask).build();
    }

    private static long leadingNumber(String part) {
        // Keeps only the leading digits: "10-rc1" gives "10", "rc1" gives "" and so 0.
        String digits = StringUtils.defaultString(part).trim().replaceFirst("^(\\d*).*$", "$1");
        if (digits.isEmpty()) {
            return 0;
        }
        // Any 18-digit number fits in a long; longer runs are capped at Long.MAX_VALUE instead of
        // overflowing parseLong.
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }
}
