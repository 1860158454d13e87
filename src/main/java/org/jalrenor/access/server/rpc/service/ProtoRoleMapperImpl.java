/*
 * Converts role data between the protobuf-generated types (RoleModel, RoleAction and the proto
 * RoleType) and the server's access-side types (RoleEntity, RoleActions and the access RoleType).
 * toAccessEntity builds a RoleEntity from a model: it sends the type through toAccessRoleType and
 * hands the whole model, plus the environment-name map, to toEnvironmentEntities. The action
 * converters work one constant at a time, and toAccessRoleAction applies the per-action switch to
 * each list element. Every converter returns null for null input, and the proto placeholders
 * UNRECOGNIZED and UNSPECIFIED map to null. Any enum constant without its own case raises
 * IllegalArgumentException. The class keeps no state, so its methods can be called in any order.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.proto.generated.RoleAction;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so callers can have this mapper injected through the
 * ProtoRoleMapper interface. It declares no fields, and every method works only from its
 * arguments, so one instance can serve every caller.
 */
@Component
public class ProtoRoleMapperImpl implements ProtoRoleMapper {

    /**
     * Builds a RoleEntity by copying name and description unchanged, converting the type with
     * toAccessRoleType, and passing the model together with envNameMap to toEnvironmentEntities
     * for the environment actions. This method does not read envNameMap itself; it only forwards
     * it. A null model yields null rather than an empty entity, so callers must check the result
     * before using it.
     */
    @Override
    public RoleEntity toAccessEntity(RoleModel roleModel, Map<String, String> envNameMap) {
        // Checked before any getter call, because calling getName on a null model would throw
        // NullPointerException.
        if ( roleModel == null ) {
            return null;
        }

        // Each setter below is applied to this builder; any RoleEntity field not set here keeps
        // whatever value the builder gives it when build() runs.
        RoleEntity.RoleEntityBuilder roleEntity = RoleEntity.builder();

        // Name and description are copied as the model holds them, with no trimming, length check
        // or validation at this step.
        roleEntity.name( roleModel.getName() );
        roleEntity.description( roleModel.getDescription() );
        // The type can come out null without any error. For example, a model whose type is
        // UNSPECIFIED_TYPE or UNRECOGNIZED produces an entity with a null type, because
        // toAccessRoleType maps both placeholders to null.
        roleEntity.type( toAccessRoleType( roleModel.getType() ) );
        // The environment actions are whatever toEnvironmentEntities returns for this model and
        // name map; the value is stored on the builder as returned, with no further filtering
        // here.
        roleEntity.environmentActions( toEnvironmentEntities( roleModel, envNameMap ) );

        // build() is called once, after all four fields have been set, so the entity it returns
        // carries every value assigned above.
        return roleEntity.build();
    }

    /**
     * Maps each of the four named proto role types to the access constant with the same name, e.g.
     * CUSTOM_GLOBAL becomes RoleType.CUSTOM_GLOBAL. The two proto placeholders return null instead
     * of throwing, so an unusable type is quietly dropped. Only a constant that has no case here
     * reaches the exception.
     */
    @Override
    public RoleType toAccessRoleType(org.jalrenor.access.proto.generated.RoleType type) {
        // Null must be handled before the switch, since a Java switch on a null enum reference
        // throws NullPointerException.
        if ( type == null ) {
            return null;
        }

        RoleType roleType;

        switch ( type ) {
            // UNRECOGNIZED is the constant the protobuf Java generator adds for a numeric value
            // that matches no named constant. It becomes null here rather than an error.
            case UNRECOGNIZED: {
                roleType = null;
                break;
            }
            // Handled the same way as UNRECOGNIZED. From the null result alone, a caller cannot
            // tell which placeholder arrived, or whether the input itself was null.
            case UNSPECIFIED_TYPE: {
                roleType = null;
                break;
            }
            case ADMIN: {
                roleType = RoleType.ADMIN;
                break;
            }
            case PREDEFINED: {
                roleType = RoleType.PREDEFINED;
                break;
            }
            case CUSTOM: {
                roleType = RoleType.CUSTOM;
                break;
            }
            case CUSTOM_GLOBAL: {
                roleType = RoleType.CUSTOM_GLOBAL;
                break;
            }
            // Reached only for a constant with no case of its own above. The message includes the
            // constant, so the unmatched value can be identified from the exception.
            default: {
                throw new IllegalArgumentException( "Unexpected enum constant: " + type );
            }
        }

        // roleType is definitely assigned at this point because every case assigns it and the
        // default throws. Java's definite-assignment rule depends on that, so a new case must also
        // assign it.
        return roleType;
    }

    /**
     * Converts each action through roleActionToRoleActions, keeping the input order and length.
     * Elements that convert to null (a null element, UNRECOGNIZED or UNSPECIFIED_ACTION) stay in
     * the result as null entries instead of being removed. For example, [READ_BUILD,
     * UNSPECIFIED_ACTION, DEPLOY_BUILD] becomes [READ_BUILD, null, DEPLOY_BUILD]. An unmatched
     * constant anywhere throws, and the partly built list is discarded. Empty input gives a new
     * empty list; null input gives null.
     */
    @Override
    public List<RoleActions> toAccessRoleAction(List<RoleAction> actions) {
        if ( actions == null ) {
            return null;
        }

        // Presizing to actions.size() lets the ArrayList take every result without growing, since
        // exactly one element is added per input element.
        List<RoleActions> list = new ArrayList<>( actions.size() );
        for ( RoleAction roleAction : actions ) {
            // Delegates to the public single-action method, so any change to the per-action
            // mapping automatically applies to list conversion as well.
            list.add( roleActionToRoleActions( roleAction ) );
        }

        return list;
    }

    /**
     * Proto-to-access action conversion.
     */
    @Override
    public RoleActions roleActionToRoleActions(RoleAction roleAction) {
        // Returns null for null input. Every named action maps to the RoleActions constant with
        // the identical name, and only the two placeholders below also give null.
        if ( roleAction == null ) {
            return null;
        }

        RoleActions roleActions;

        // An explicit case for each constant ties the two enums together at compile time: renaming
        // or removing a constant on either side stops this switch from compiling instead of
        // failing at run time.
        switch ( roleAction ) {
            // A null result here becomes a null element when this is reached through
            // toAccessRoleAction; it is not filtered out.
            case UNRECOGNIZED: {
                roleActions = null;
                break;
            }
            // Treated like UNRECOGNIZED, so both placeholders give the same null result as a null
            // argument.
            case UNSPECIFIED_ACTION: {
                roleActions = null;
                break;
            }
            case READ_REPOSITORY: {
                roleActions = RoleActions.READ_REPOSITORY;
                break;
            }
            case ANNOTATE_REPOSITORY: {
                roleActions = RoleActions.ANNOTATE_REPOSITORY;
                break;
            }
            case DEPLOY_CACHE_REPOSITORY: {
                roleActions = RoleActions.DEPLOY_CACHE_REPOSITORY;
                break;
            }
            case DELETE_OVERWRITE_REPOSITORY: {
                roleActions = RoleActions.DELETE_OVERWRITE_REPOSITORY;
                break;
            }
            case MANAGE_XRAY_MD_REPOSITORY: {
                roleActions = RoleActions.MANAGE_XRAY_MD_REPOSITORY;
                break;
            }
            case READ_RELEASE_BUNDLE: {
                roleActions = RoleActions.READ_RELEASE_BUNDLE;
                break;
            }
            case ANNOTATE_RELEASE_BUNDLE: {
                roleActions = RoleActions.ANNOTATE_RELEASE_BUNDLE;
                break;
            }
            case CREATE_RELEASE_BUNDLE: {
                roleActions = RoleActions.CREATE_RELEASE_BUNDLE;
                break;
            }
            case DISTRIBUTE_RELEASE_BUNDLE: {
                roleActions = RoleActions.DISTRIBUTE_RELEASE_BUNDLE;
                break;
            }
            case DELETE_RELEASE_BUNDLE: {
                roleActions = RoleActions.DELETE_RELEASE_BUNDLE;
                break;
            }
            case MANAGE_XRAY_MD_RELEASE_BUNDLE: {
                roleActions = RoleActions.MANAGE_XRAY_MD_RELEASE_BUNDLE;
                break;
            }
            case READ_BUILD: {
                roleActions = RoleActions.READ_BUILD;
                break;
            }
            case ANNOTATE_BUILD: {
                roleActions = RoleActions.ANNOTATE_BUILD;
                break;
            }
            case DEPLOY_BUILD: {
                roleActions = RoleActions.DEPLOY_BUILD;
                break;
            }
            case DELETE_BUILD: {
                roleActions = RoleActions.DELETE_BUILD;
                break;
            }
            case MANAGE_XRAY_MD_BUILD: {
                roleActions = RoleActions.MANAGE_XRAY_MD_BUILD;
                break;
            }
            // Here the pipeline cases list TRIGGER_PIPELINE first, while roleActionsToRoleAction
            // lists READ_SOURCES_PIPELINE first. Case order in a Java switch has no effect on the
            // result, so the two methods still agree.
            case TRIGGER_PIPELINE: {
                roleActions = RoleActions.TRIGGER_PIPELINE;
                break;
            }
            case READ_INTEGRATIONS_PIPELINE: {
                roleActions = RoleActions.READ_INTEGRATIONS_PIPELINE;
                break;
            }
            case READ_SOURCES_PIPELINE: {
                roleActions = RoleActions.READ_SOURCES_PIPELINE;
                break;
            }
            case READ_POOLS_PIPELINE: {
                roleActions = RoleActions.READ_POOLS_PIPELINE;
                break;
            }
            case MANAGE_INTEGRATIONS_PIPELINE: {
                roleActions = RoleActions.MANAGE_INTEGRATIONS_PIPELINE;
                break;
            }
            case MANAGE_SOURCES_PIPELINE: {
                roleActions = RoleActions.MANAGE_SOURCES_PIPELINE;
                break;
            }
            case MANAGE_POOLS_PIPELINE: {
                roleActions = RoleActions.MANAGE_POOLS_PIPELINE;
                break;
            }
            case TRIGGER_SECURITY: {
                roleActions = RoleActions.TRIGGER_SECURITY;
                break;
            }
            case ISSUES_SECURITY: {
                roleActions = RoleActions.ISSUES_SECURITY;
                break;
            }
            // LICENCES_SECURITY is spelled the same way in both enums. Changing the spelling on
            // only one side would stop this line from compiling.
            case LICENCES_SECURITY: {
                roleActions = RoleActions.LICENCES_SECURITY;
                break;
            }
            case REPORTS_SECURITY: {
                roleActions = RoleActions.REPORTS_SECURITY;
                break;
            }
            case WATCHES_SECURITY: {
                roleActions = RoleActions.WATCHES_SECURITY;
                break;
            }
            case POLICIES_SECURITY: {
                roleActions = RoleActions.POLICIES_SECURITY;
                break;
            }
            case RULES_SECURITY: {
                roleActions = RoleActions.RULES_SECURITY;
                break;
            }
            // MANAGE_MEMBERS and MANAGE_RESOURCES carry no area suffix, unlike their neighbours,
            // but they map by identical name like every other case.
            case MANAGE_MEMBERS: {
                roleActions = RoleActions.MANAGE_MEMBERS;
                break;
            }
            case MANAGE_RESOURCES: {
                roleActions = RoleActions.MANAGE_RESOURCES;
                break;
            }
            case READ_POLICIES_SECURITY: {
                roleActions = RoleActions.READ_POLICIES_SECURITY;
                break;
            }
            case DISTRIBUTE_DESTINATION: {
                roleActions = RoleActions.DISTRIBUTE_DESTINATION;
                break;
            }
            case DELETE_DESTINATION: {
                roleActions = RoleActions.DELETE_DESTINATION;
                break;
            }
            case READ_APPLICATION: {
                roleActions = RoleActions.READ_APPLICATION;
                break;
            }
            case CREATE_APPLICATION: {
                roleActions = RoleActions.CREATE_APPLICATION;
                break;
            }
            case DELETE_APPLICATION: {
                roleActions = RoleActions.DELETE_APPLICATION;
                break;
            }
            case PROMOTE_APPLICATION: {
                roleActions = RoleActions.PROMOTE_APPLICATION;
                break;
            }
            case BIND_APPLICATION: {
                roleActions = RoleActions.BIND_APPLICATION;
                break;
            }
            // The machine-learning actions, through ALLOW_MODEL_ML, each map one to one; none is
            // merged with another or split into several.
            case READ_MODEL_ML: {
                roleActions = RoleActions.READ_MODEL_ML;
                break;
            }
            case CREATE_MODEL_ML: {
                roleActions = RoleActions.CREATE_MODEL_ML;
                break;
            }
            case DELETE_MODEL_ML: {
                roleActions = RoleActions.DELETE_MODEL_ML;
                break;
            }
            case BUILD_MODEL_ML: {
                roleActions = RoleActions.BUILD_MODEL_ML;
                break;
            }
            case DEPLOY_MODEL_ML: {
                roleActions = RoleActions.DEPLOY_MODEL_ML;
                break;
            }
            case INVOKE_MODEL_ML: {
                roleActions = RoleActions.INVOKE_MODEL_ML;
                break;
            }
            case QUERY_MODEL_ML: {
                roleActions = RoleActions.QUERY_MODEL_ML;
                break;
            }
            case LOG_DATA_MODEL_ML: {
                roleActions = RoleActions.LOG_DATA_MODEL_ML;
                break;
            }
            case READ_FEATURESET_ML: {
                roleActions = RoleActions.READ_FEATURESET_ML;
                break;
            }
            case CREATE_FEATURESET_ML: {
                roleActions = RoleActions.CREATE_FEATURESET_ML;
                break;
            }
            case DELETE_FEATURESET_ML: {
                roleActions = RoleActions.DELETE_FEATURESET_ML;
                break;
            }
            case QUERY_OFFLINE_FEATURESET_ML: {
                roleActions = RoleActions.QUERY_OFFLINE_FEATURESET_ML;
                break;
            }
            case QUERY_ONLINE_FEATURESET_ML: {
                roleActions = RoleActions.QUERY_ONLINE_FEATURESET_ML;
                break;
            }
            case EXECUTE_MANUAL_FEATURESET_ML: {
                roleActions = RoleActions.EXECUTE_MANUAL_FEATURESET_ML;
                break;
            }
            case READ_DATASOURCE_ML: {
                roleActions = RoleActions.READ_DATASOURCE_ML;
                break;
            }
            case CREATE_DATASOURCE_ML: {
                roleActions = RoleActions.CREATE_DATASOURCE_ML;
                break;
            }
            case DELETE_DATASOURCE_ML: {
                roleActions = RoleActions.DELETE_DATASOURCE_ML;
                break;
            }
            case QUERY_DATASOURCE_ML: {
                roleActions = RoleActions.QUERY_DATASOURCE_ML;
                break;
            }
            case READ_SECRET_ML: {
                roleActions = RoleActions.READ_SECRET_ML;
                break;
            }
            case CREATE_SECRET_ML: {
                roleActions = RoleActions.CREATE_SECRET_ML;
                break;
            }
            case DELETE_SECRET_ML: {
                roleActions = RoleActions.DELETE_SECRET_ML;
                break;
            }
            case MANAGE_RUNTIME_ENV_ML: {
                roleActions = RoleActions.MANAGE_RUNTIME_ENV_ML;
                break;
            }
            case ALLOW_MODEL_ML: {
                roleActions = RoleActions.ALLOW_MODEL_ML;
                break;
            }
            // The application-version actions map one to one as well, including
            // RELEASE_APPLICATION_VERSION, which appears further down among the repository cases.
            case CREATE_APPLICATION_VERSION: {
                roleActions = RoleActions.CREATE_APPLICATION_VERSION;
                break;
            }
            case READ_APPLICATION_VERSION: {
                roleActions = RoleActions.READ_APPLICATION_VERSION;
                break;
            }
            case ANNOTATE_APPLICATION_VERSION: {
                roleActions = RoleActions.ANNOTATE_APPLICATION_VERSION;
                break;
            }
            case DELETE_APPLICATION_VERSION: {
                roleActions = RoleActions.DELETE_APPLICATION_VERSION;
                break;
            }
            case PROMOTE_APPLICATION_VERSION: {
                roleActions = RoleActions.PROMOTE_APPLICATION_VERSION;
                break;
            }
            case READ_APPTRUST_POLICY: {
                roleActions = RoleActions.READ_APPTRUST_POLICY;
                break;
            }
            case CREATE_APPTRUST_POLICY: {
                roleActions = RoleActions.CREATE_APPTRUST_POLICY;
                break;
            }
            case DELETE_APPTRUST_POLICY: {
                roleActions = RoleActions.DELETE_APPTRUST_POLICY;
                break;
            }
            case MANAGE_REMOTE_REPOSITORY_RESOURCE: {
                roleActions = RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE;
                break;
            }
            case RELEASE_APPLICATION_VERSION: {
                roleActions = RoleActions.RELEASE_APPLICATION_VERSION;
                break;
            }
            case CREATE_REMOTE_REPO: {
                roleActions = RoleActions.CREATE_REMOTE_REPO;
                break;
            }
            case DELETE_REMOTE_REPO: {
                roleActions = RoleActions.DELETE_REMOTE_REPO;
                break;
            }
            case CREATE_LOCAL_REPO: {
                roleActions = RoleActions.CREATE_LOCAL_REPO;
                break;
            }
            case DELETE_LOCAL_REPO: {
                roleActions = RoleActions.DELETE_LOCAL_REPO;
                break;
            }
            case CREATE_VIRTUAL_REPO: {
                roleActions = RoleActions.CREATE_VIRTUAL_REPO;
                break;
            }
            case DELETE_VIRTUAL_REPO: {
                roleActions = RoleActions.DELETE_VIRTUAL_REPO;
                break;
            }
            // Reached for any RoleAction constant that has no case above. The exception escapes to
            // the caller, and for list input it escapes from toAccessRoleAction too.
            default: {
                throw new IllegalArgumentException( "Unexpected enum constant: " + roleAction );
            }
        }

        // roleActions is definitely assigned here, because every case assigns it and the default
        // throws.
        return roleActions;
    }

    /**
     * Access-to-proto action conversion, the inverse of roleActionToRoleActions for every named
     * action. A round trip proto to access to proto returns the same constant. UNRECOGNIZED and
     * UNSPECIFIED_ACTION are lost, since they come back as null.
     */
    @Override
    public RoleAction roleActionsToRoleAction(RoleActions roleActions) {
        // Null in gives null out, and this is the only way this method returns null. No case
        // produces UNRECOGNIZED or UNSPECIFIED_ACTION, so a non-null result is always a named
        // proto constant.
        if ( roleActions == null ) {
            return null;
        }

        RoleAction protoRoleAction;

        // Each case assigns the proto constant with the same name as the access constant. For
        // example, DELETE_VIRTUAL_REPO becomes RoleAction.DELETE_VIRTUAL_REPO.
        switch ( roleActions ) {
            case READ_REPOSITORY: {
                protoRoleAction = RoleAction.READ_REPOSITORY;
                break;
            }
            case ANNOTATE_REPOSITORY: {
                protoRoleAction = RoleAction.ANNOTATE_REPOSITORY;
                break;
            }
            case DEPLOY_CACHE_REPOSITORY: {
                protoRoleAction = RoleAction.DEPLOY_CACHE_REPOSITORY;
                break;
            }
            case DELETE_OVERWRITE_REPOSITORY: {
                protoRoleAction = RoleAction.DELETE_OVERWRITE_REPOSITORY;
                break;
            }
            case MANAGE_XRAY_MD_REPOSITORY: {
                protoRoleAction = RoleAction.MANAGE_XRAY_MD_REPOSITORY;
                break;
            }
            case READ_RELEASE_BUNDLE: {
                protoRoleAction = RoleAction.READ_RELEASE_BUNDLE;
                break;
            }
            case ANNOTATE_RELEASE_BUNDLE: {
                protoRoleAction = RoleAction.ANNOTATE_RELEASE_BUNDLE;
                break;
            }
            case CREATE_RELEASE_BUNDLE: {
                protoRoleAction = RoleAction.CREATE_RELEASE_BUNDLE;
                break;
            }
            case DISTRIBUTE_RELEASE_BUNDLE: {
                protoRoleAction = RoleAction.DISTRIBUTE_RELEASE_BUNDLE;
                break;
            }
            case DELETE_RELEASE_BUNDLE: {
                protoRoleAction = RoleAction.DELETE_RELEASE_BUNDLE;
                break;
            }
            case MANAGE_XRAY_MD_RELEASE_BUNDLE: {
                protoRoleAction = RoleAction.MANAGE_XRAY_MD_RELEASE_BUNDLE;
                break;
            }
            case READ_BUILD: {
                protoRoleAction = RoleAction.READ_BUILD;
                break;
            }
            case ANNOTATE_BUILD: {
                protoRoleAction = RoleAction.ANNOTATE_BUILD;
                break;
            }
            case DEPLOY_BUILD: {
                protoRoleAction = RoleAction.DEPLOY_BUILD;
                break;
            }
            case DELETE_BUILD: {
                protoRoleAction = RoleAction.DELETE_BUILD;
                break;
            }
            case MANAGE_XRAY_MD_BUILD: {
                protoRoleAction = RoleAction.MANAGE_XRAY_MD_BUILD;
                break;
            }
            // READ_SOURCES_PIPELINE comes before TRIGGER_PIPELINE here, the reverse of the other
            // direction. This does not change any mapping, because each case matches exactly one
            // constant.
            case READ_SOURCES_PIPELINE: {
                protoRoleAction = RoleAction.READ_SOURCES_PIPELINE;
                break;
            }
            case TRIGGER_PIPELINE: {
                protoRoleAction = RoleAction.TRIGGER_PIPELINE;
                break;
            }
            case READ_INTEGRATIONS_PIPELINE: {
                protoRoleAction = RoleAction.READ_INTEGRATIONS_PIPELINE;
                break;
            }
            case READ_POOLS_PIPELINE: {
                protoRoleAction = RoleAction.READ_POOLS_PIPELINE;
                break;
            }
            case MANAGE_INTEGRATIONS_PIPELINE: {
                protoRoleAction = RoleAction.MANAGE_INTEGRATIONS_PIPELINE;
                break;
            }
            case MANAGE_SOURCES_PIPELINE: {
                protoRoleAction = RoleAction.MANAGE_SOURCES_PIPELINE;
                break;
            }
            case MANAGE_POOLS_PIPELINE: {
                protoRoleAction = RoleAction.MANAGE_POOLS_PIPELINE;
                break;
            }
            case TRIGGER_SECURITY: {
                protoRoleAction = RoleAction.TRIGGER_SECURITY;
                break;
            }
            case ISSUES_SECURITY: {
                protoRoleAction = RoleAction.ISSUES_SECURITY;
                break;
            }
            case LICENCES_SECURITY: {
                protoRoleAction = RoleAction.LICENCES_SECURITY;
                break;
            }
            case REPORTS_SECURITY: {
                protoRoleAction = RoleAction.REPORTS_SECURITY;
                break;
            }
            case WATCHES_SECURITY: {
                protoRoleAction = RoleAction.WATCHES_SECURITY;
                break;
            }
            case POLICIES_SECURITY: {
                protoRoleAction = RoleAction.POLICIES_SECURITY;
                break;
            }
            case RULES_SECURITY: {
                protoRoleAction = RoleAction.RULES_SECURITY;
                break;
            }
            // These two cases match their counterparts in roleActionToRoleActions, so the pair
            // converts in both directions by name.
            case MANAGE_MEMBERS: {
                protoRoleAction = RoleAction.MANAGE_MEMBERS;
                break;
            }
            case MANAGE_RESOURCES: {
                protoRoleAction = RoleAction.MANAGE_RESOURCES;
                break;
            }
            case READ_POLICIES_SECURITY: {
                protoRoleAction = RoleAction.READ_POLICIES_SECURITY;
                break;
            }
            case DISTRIBUTE_DESTINATION: {
                protoRoleAction = RoleAction.DISTRIBUTE_DESTINATION;
                break;
            }
            case DELETE_DESTINATION: {
                protoRoleAction = RoleAction.DELETE_DESTINATION;
                break;
            }
            case READ_APPLICATION: {
                protoRoleAction = RoleAction.READ_APPLICATION;
                break;
            }
            case CREATE_APPLICATION: {
                protoRoleAction = RoleAction.CREATE_APPLICATION;
                break;
            }
            case DELETE_APPLICATION: {
                protoRoleAction = RoleAction.DELETE_APPLICATION;
                break;
            }
            case PROMOTE_APPLICATION: {
                protoRoleAction = RoleAction.PROMOTE_APPLICATION;
                break;
            }
            case BIND_APPLICATION: {
                protoRoleAction = RoleAction.BIND_APPLICATION;
                break;
            }
            // Each ML case mirrors the proto-to-access switch above, and the two switches must be
            // edited together to keep the conversions symmetric.
            case READ_MODEL_ML: {
                protoRoleAction = RoleAction.READ_MODEL_ML;
                break;
            }
            case CREATE_MODEL_ML: {
                protoRoleAction = RoleAction.CREATE_MODEL_ML;
                break;
            }
            case DELETE_MODEL_ML: {
                protoRoleAction = RoleAction.DELETE_MODEL_ML;
                break;
            }
            case BUILD_MODEL_ML: {
                protoRoleAction = RoleAction.BUILD_MODEL_ML;
                break;
            }
            case DEPLOY_MODEL_ML: {
                protoRoleAction = RoleAction.DEPLOY_MODEL_ML;
                break;
            }
            case INVOKE_MODEL_ML: {
                protoRoleAction = RoleAction.INVOKE_MODEL_ML;
                break;
            }
            case QUERY_MODEL_ML: {
                protoRoleAction = RoleAction.QUERY_MODEL_ML;
                break;
            }
            case LOG_DATA_MODEL_ML: {
                protoRoleAction = RoleAction.LOG_DATA_MODEL_ML;
                break;
            }
            case READ_FEATURESET_ML: {
                protoRoleAction = RoleAction.READ_FEATURESET_ML;
                break;
            }
            case CREATE_FEATURESET_ML: {
                protoRoleAction = RoleAction.CREATE_FEATURESET_ML;
                break;
            }
            case DELETE_FEATURESET_ML: {
                protoRoleAction = RoleAction.DELETE_FEATURESET_ML;
                break;
            }
            case QUERY_OFFLINE_FEATURESET_ML: {
                protoRoleAction = RoleAction.QUERY_OFFLINE_FEATURESET_ML;
                break;
            }
            case QUERY_ONLINE_FEATURESET_ML: {
                protoRoleAction = RoleAction.QUERY_ONLINE_FEATURESET_ML;
                break;
            }
            case EXECUTE_MANUAL_FEATURESET_ML: {
                protoRoleAction = RoleAction.EXECUTE_MANUAL_FEATURESET_ML;
                break;
            }
            case READ_DATASOURCE_ML: {
                protoRoleAction = RoleAction.READ_DATASOURCE_ML;
                break;
            }
            case CREATE_DATASOURCE_ML: {
                protoRoleAction = RoleAction.CREATE_DATASOURCE_ML;
                break;
            }
            case DELETE_DATASOURCE_ML: {
                protoRoleAction = RoleAction.DELETE_DATASOURCE_ML;
                break;
            }
            case QUERY_DATASOURCE_ML: {
                protoRoleAction = RoleAction.QUERY_DATASOURCE_ML;
                break;
            }
            case READ_SECRET_ML: {
                protoRoleAction = RoleAction.READ_SECRET_ML;
                break;
            }
            case CREATE_SECRET_ML: {
                protoRoleAction = RoleAction.CREATE_SECRET_ML;
                break;
            }
            case DELETE_SECRET_ML: {
                protoRoleAction = RoleAction.DELETE_SECRET_ML;
                break;
            }
            case MANAGE_RUNTIME_ENV_ML: {
                protoRoleAction = RoleAction.MANAGE_RUNTIME_ENV_ML;
                break;
            }
            case ALLOW_MODEL_ML: {
                protoRoleAction = RoleAction.ALLOW_MODEL_ML;
                break;
            }
            case CREATE_APPLICATION_VERSION: {
                protoRoleAction = RoleAction.CREATE_APPLICATION_VERSION;
                break;
            }
            case READ_APPLICATION_VERSION: {
                protoRoleAction = RoleAction.READ_APPLICATION_VERSION;
                break;
            }
            case ANNOTATE_APPLICATION_VERSION: {
                protoRoleAction = RoleAction.ANNOTATE_APPLICATION_VERSION;
                break;
            }
            case DELETE_APPLICATION_VERSION: {
                protoRoleAction = RoleAction.DELETE_APPLICATION_VERSION;
                break;
            }
            case PROMOTE_APPLICATION_VERSION: {
                protoRoleAction = RoleAction.PROMOTE_APPLICATION_VERSION;
                break;
            }
            case READ_APPTRUST_POLICY: {
                protoRoleAction = RoleAction.READ_APPTRUST_POLICY;
                break;
            }
            case CREATE_APPTRUST_POLICY: {
                protoRoleAction = RoleAction.CREATE_APPTRUST_POLICY;
                break;
            }
            case DELETE_APPTRUST_POLICY: {
                protoRoleAction = RoleAction.DELETE_APPTRUST_POLICY;
                break;
            }
            case MANAGE_REMOTE_REPOSITORY_RESOURCE: {
                protoRoleAction = RoleAction.MANAGE_REMOTE_REPOSITORY_RESOURCE;
                break;
            }
            case RELEASE_APPLICATION_VERSION: {
                protoRoleAction = RoleAction.RELEASE_APPLICATION_VERSION;
                break;
            }
            // The repository create and delete actions come last in both switches; a new action
            // needs a case in each method, or that direction will reach its default branch and
            // throw.
            case CREATE_REMOTE_REPO: {
                protoRoleAction = RoleAction.CREATE_REMOTE_REPO;
                break;
            }
            case DELETE_REMOTE_REPO: {
                protoRoleAction = RoleAction.DELETE_REMOTE_REPO;
                break;
            }
            case CREATE_LOCAL_REPO: {
                protoRoleAction = RoleAction.CREATE_LOCAL_REPO;
                break;
            }
            case DELETE_LOCAL_REPO: {
                protoRoleAction = RoleAction.DELETE_LOCAL_REPO;
                break;
            }
            case CREATE_VIRTUAL_REPO: {
                protoRoleAction = RoleAction.CREATE_VIRTUAL_REPO;
                break;
            }
            case DELETE_VIRTUAL_REPO: {
                protoRoleAction = RoleAction.DELETE_VIRTUAL_REPO;
                break;
            }
            // Reached for an access constant without a case above. The message names the constant
            // so the unmatched value can be found.
            default: {
                throw new IllegalArgumentException( "Unexpected enum constant: " + roleActions );
            }
        }

        // protoRoleAction is definitely assigned here, because every case assigns it and the
        // default throws.
        return protoRoleAction;
    }

    /**
     * Reverses toAccessRoleType for the four named kinds, e.g. PREDEFINED maps to the proto
     * PREDEFINED. Nothing maps to UNSPECIFIED_TYPE, so an entity whose type became null in
     * toAccessEntity gives null here, not a proto placeholder. A caller writing the result into a
     * protobuf builder has to deal with that null, since generated enum setters reject null.
     */
    @Override
    public org.jalrenor.access.proto.generated.RoleType roleTypeToRoleType(RoleType roleType) {
        // The null check runs before the switch, because switching on a null enum reference would
        // throw NullPointerException.
        if ( roleType == null ) {
            return null;
        }

        org.jalrenor.access.proto.generated.RoleType protoRoleType;

        // The access enum has no placeholder constants, so every case below yields a named proto
        // role type.
        switch ( roleType ) {
            case ADMIN: {
                protoRoleType = org.jalrenor.access.proto.generated.RoleType.ADMIN;
                break;
            }
            case PREDEFINED: {
                protoRoleType = org.jalrenor.access.proto.generated.RoleType.PREDEFINED;
                break;
            }
            case CUSTOM: {
                protoRoleType = org.jalrenor.access.proto.generated.RoleType.CUSTOM;
                break;
            }
            case CUSTOM_GLOBAL: {
                protoRoleType = org.jalrenor.access.proto.generated.RoleType.CUSTOM_GLOBAL;
                break;
            }
            // Reached only for an access RoleType constant that has no case above; such a constant
            // fails loudly here instead of producing a wrong proto value.
            default: {
                throw new IllegalArgumentException( "Unexpected enum constant: " + roleType );
            }
        }

        // protoRoleType is definitely assigned here, because each of the four cases assigns it and
        // the default throws.
        return protoRoleType;
    }
}
