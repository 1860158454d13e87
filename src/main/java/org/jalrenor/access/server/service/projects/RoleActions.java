/*
 * Gives each role action a constant bit position and a project-level flag, both fixed at
 * declaration and read back through the two getters. The positions run from 0 to 78 in declaration
 * order, one per constant, so no two actions share a bit.
 */
package org.jalrenor.access.server.service.projects;

/**
 * The actions a role can grant. Each has a fixed bit position in a role's action bit set; the
 * project-level ones (member and resource management, repository creation and deletion, security
 * triggering) apply to the whole project rather than to one environment.
 */
public enum RoleActions {
    /**
     * Changing a number here moves the action to another bit, so a bit set built with the old
     * number would read as a different action.
     */
    READ_REPOSITORY(0, false),
    ANNOTATE_REPOSITORY(1, false),
    DEPLOY_CACHE_REPOSITORY(2, false),
    DELETE_OVERWRITE_REPOSITORY(3, false),
    MANAGE_XRAY_MD_REPOSITORY(4, false),
    READ_RELEASE_BUNDLE(5, false),
    ANNOTATE_RELEASE_BUNDLE(6, false),
    CREATE_RELEASE_BUNDLE(7, false),
    DISTRIBUTE_RELEASE_BUNDLE(8, false),
    DELETE_RELEASE_BUNDLE(9, false),
    MANAGE_XRAY_MD_RELEASE_BUNDLE(10, false),
    READ_BUILD(11, false),
    ANNOTATE_BUILD(12, false),
    DEPLOY_BUILD(13, false),
    DELETE_BUILD(14, false),
    MANAGE_XRAY_MD_BUILD(15, false),
    TRIGGER_PIPELINE(16, false),
    READ_INTEGRATIONS_PIPELINE(17, false),
    READ_SOURCES_PIPELINE(18, false),
    READ_POOLS_PIPELINE(19, false),
    MANAGE_INTEGRATIONS_PIPELINE(20, false),
    MANAGE_SOURCES_PIPELINE(21, false),
    MANAGE_POOLS_PIPELINE(22, false),
    /**
     * The only project-level action among the security actions, which take positions 23 to 29 and
     * 32.
     */
    TRIGGER_SECURITY(23, true),
    ISSUES_SECURITY(24, false),
    LICENCES_SECURITY(25, false),
    REPORTS_SECURITY(26, false),
    WATCHES_SECURITY(27, false),
    POLICIES_SECURITY(28, false),
    RULES_SECURITY(29, false),
    MANAGE_MEMBERS(30, true),
    MANAGE_RESOURCES(31, true),
    READ_POLICIES_SECURITY(32, false),
    DISTRIBUTE_DESTINATION(33, false),
    DELETE_DESTINATION(34, false),
    READ_APPLICATION(35, false),
    CREATE_APPLICATION(36, false),
    DELETE_APPLICATION(37, false),
    PROMOTE_APPLICATION(38, false),
    BIND_APPLICATION(39, false),
    READ_MODEL_ML(40, false),
    CREATE_MODEL_ML(41, false),
    DELETE_MODEL_ML(42, false),
    BUILD_MODEL_ML(43, false),
    DEPLOY_MODEL_ML(44, false),
    INVOKE_MODEL_ML(45, false),
    QUERY_MODEL_ML(46, false),
    LOG_DATA_MODEL_ML(47, false),
    READ_FEATURESET_ML(48, false),
    CREATE_FEATURESET_ML(49, false),
    DELETE_FEATURESET_ML(50, false),
    QUERY_OFFLINE_FEATURESET_ML(51, false),
    QUERY_ONLINE_FEATURESET_ML(52, false),
    EXECUTE_MANUAL_FEATURESET_ML(53, false),
    READ_DATASOURCE_ML(54, false),
    CREATE_DATASOURCE_ML(55, false),
    DELETE_DATASOURCE_ML(56, false),
    QUERY_DATASOURCE_ML(57, false),
    READ_SECRET_ML(58, false),
    CREATE_SECRET_ML(59, false),
    DELETE_SECRET_ML(60, false),
    MANAGE_RUNTIME_ENV_ML(61, false),
    ALLOW_MODEL_ML(62, false),
    CREATE_APPLICATION_VERSION(63, false),
    READ_APPLICATION_VERSION(64, false),
    ANNOTATE_APPLICATION_VERSION(65, false),
    DELETE_APPLICATION_VERSION(66, false),
    PROMOTE_APPLICATION_VERSION(67, false),
    READ_APPTRUST_POLICY(68, false),
    CREATE_APPTRUST_POLICY(69, false),
    DELETE_APPTRUST_POLICY(70, false),
    /**
     * Project-level even though the application-version and policy actions around it are not.
     */
    MANAGE_REMOTE_REPOSITORY_RESOURCE(71, true),
    RELEASE_APPLICATION_VERSION(72, false),
    /**
     * Positions 73 to 78 are all project-level: creation and deletion of remote, local and virtual
     * repositories.
     */
    CREATE_REMOTE_REPO(73, true),
    DELETE_REMOTE_REPO(74, true),
    CREATE_LOCAL_REPO(75, true),
    DELETE_LOCAL_REPO(76, true),
    CREATE_VIRTUAL_REPO(77, true),
    DELETE_VIRTUAL_REPO(78, true);

    /**
     * An index, not a mask: READ_REPOSITORY is 0 and DELETE_VIRTUAL_REPO is 78, and each value
     * equals the constant's declaration index.
     */
    private final long bitPosition;
    /**
     * True for exactly ten actions: TRIGGER_SECURITY, MANAGE_MEMBERS, MANAGE_RESOURCES,
     * MANAGE_REMOTE_REPOSITORY_RESOURCE and the six create and delete actions for remote, local
     * and virtual repositories.
     */
    private final boolean projectLevel;

    RoleActions(long bitPosition, boolean projectLevel) {
        this.bitPosition = bitPosition;
        this.projectLevel = projectLevel;
    }

    public long getBitPosition() {
        return bitPosition;
    }

    public boolean isProjectLevel() {
        return projectLevel;
    }
}
