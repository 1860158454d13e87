/*
 * Runs project-resource and change-notification RPCs against one server that is started for the
 * whole class with a one-second heartbeat interval. The helpers create projects that have a DEV
 * environment and wrap single resources under the "REPO" type. They read resource ownership and
 * contents back through the V2 streaming calls. All tests share the server's store, so each one
 * uses its own project keys. The stream tests push incoming messages into blocking queues, and
 * nextChange skips KEEP_ALIVE entries so that only real changes are asserted.
 */
package org.jalrenor.access.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.proto.generated.AffectedProjectsResponse;
import org.jalrenor.access.proto.generated.ConfigChangeType;
import org.jalrenor.access.proto.generated.EditProjectResourcesRequest;
import org.jalrenor.access.proto.generated.EnvironmentEntity;
import org.jalrenor.access.proto.generated.GetProjectEnvironmentsRequest;
import org.jalrenor.access.proto.generated.GetProjectForResourceRequest;
import org.jalrenor.access.proto.generated.GetProjectForResourceResponse;
import org.jalrenor.access.proto.generated.GetProjectKeysByMembersRequest;
import org.jalrenor.access.proto.generated.GetProjectKeysToNamesRequest;
import org.jalrenor.access.proto.generated.GetProjectRequest;
import org.jalrenor.access.proto.generated.GetProjectResourcesRequest;
import org.jalrenor.access.proto.generated.GetProjectsByGlobalRoleAndGroupsRequest;
import org.jalrenor.access.proto.generated.GetProjectsByGlobalRoleAndUserRequest;
import org.jalrenor.access.proto.generated.GetProjectsKeysRequest;
import org.jalrenor.access.proto.generated.GetProjectsRequest;
import org.jalrenor.access.proto.generated.MoveProjectResourcesRequest;
import org.jalrenor.access.proto.generated.MoveProjectsResourcesRequest;
import org.jalrenor.access.proto.generated.OnProjectsAffectedRequest;
import org.jalrenor.access.proto.generated.ProjectMembersRequest;
import org.jalrenor.access.proto.generated.ProjectMembership;
import org.jalrenor.access.proto.generated.ProjectModel;
import org.jalrenor.access.proto.generated.ProjectResourceEntity;
import org.jalrenor.access.proto.generated.ProjectResourceGrpc;
import org.jalrenor.access.proto.generated.ProjectResourceGrpc.ProjectResourceBlockingStub;
import org.jalrenor.access.proto.generated.ProjectResourceV2Grpc;
import org.jalrenor.access.proto.generated.ProjectResourceV2Grpc.ProjectResourceV2BlockingStub;
import org.jalrenor.access.proto.generated.ProjectResourcesEntity;
import org.jalrenor.access.proto.generated.ProjectRole;
import org.jalrenor.access.proto.generated.ProjectRolesRequest;
import org.jalrenor.access.proto.generated.ProjectUpdateType;
import org.jalrenor.access.proto.generated.RemoveProjectResourcesRequest;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.proto.generated.RoleType;
import org.jalrenor.access.proto.generated.ShareProjectResourcesRequest;
import org.jalrenor.access.proto.generated.ShareProjectsResourcesRequest;
import org.jalrenor.access.server.rpc.service.BidiServerStreamObserver;
import org.jalrenor.access.server.rpc.service.exception.mapper.GrpcExceptionMapperResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectResourcesAndStreamsTest {

    private static RunningServer server;
    private static ProjectResourceBlockingStub projects;
    private static ProjectResourceV2BlockingStub projectsV2;

    @BeforeAll
    static void start() {
        // A one-second heartbeat makes a keep-alive arrive well inside the five-second poll that
        // the unary subscription test waits on first.
        server = RunningServer.start(Map.of("access.heartbeat-interval-seconds", 1));
        projects = server.adminStub(ProjectResourceGrpc::newBlockingStub);
        projectsV2 = server.adminStub(ProjectResourceV2Grpc::newBlockingStub);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Every project gets a DEV environment, and the tests that attach DEV to resources or roles
     * use it; the name is always "Project " plus the key, which the V2 key-to-name check relies
     * on.
     */
    private static void create(String key) {
        projects.createProject(ProjectModel.newBuilder().setProjectKey(key).setName("Project " + key)
                .putEnvironments("DEV", EnvironmentEntity.newBuilder().setName("DEV").build()).build());
    }

    /**
     * The name is set on the builder the caller passed in, and the result maps the single "REPO"
     * type key to a one-resource entity, for example {"REPO": [repo-a]}.
     */
    private static Map<String, ProjectResourcesEntity> repo(String name, ProjectResourceEntity.Builder resource) {
        return Map.of("REPO", ProjectResourcesEntity.newBuilder().addResources(resource.setResourceName(name)).build());
    }

    /**
     * Collects each streamed response as resource name to owning project key; a later answer for
     * the same name overwrites an earlier one, and only map equality is asserted, so the TreeMap
     * order does not matter.
     */
    private static Map<String, String> projectsOf(String... resources) {
        Map<String, String> found = new TreeMap<>();
        projectsV2.getProjectForResource(GetProjectForResourceRequest.newBuilder().setResourceType("REPO")
                .addAllResourceName(List.of(resources)).build())
                .forEachRemaining((GetProjectForResourceResponse r) -> found.put(r.getResourceName(), r.getProjectKey()));
        return found;
    }

    /**
     * Flattens every streamed response for the project's REPO resources into one list; it is empty
     * when the project owns none.
     */
    private static List<ProjectResourceEntity> resourcesOf(String projectKey) {
        List<ProjectResourceEntity> found = new ArrayList<>();
        projectsV2.getProjectResources(GetProjectResourcesRequest.newBuilder().setProjectKey(projectKey).setResourceType("REPO").build())
                .forEachRemaining(response -> found.addAll(response.getResourcesList()));
        return found;
    }

    @Test
    void resourcesAreAddedMovedSharedAndRemoved() {
        create("s1");
        create("s2");
        // Adds repo-a to s1 with the DEV environment; the next assertion reads that environment
        // back from the first and only resource.
        projects.upsertProjectResources(EditProjectResourcesRequest.newBuilder().setProjectKey("s1")
                .putAllResources(repo("repo-a", ProjectResourceEntity.newBuilder().addEnvironments("DEV"))).build());
        assertEquals(List.of("DEV"), resourcesOf("s1").get(0).getEnvironmentsList());
        // repo-x was never added to any project, and the lookup still answers for it with the
        // project key "default" instead of leaving it out.
        assertEquals(Map.of("repo-a", "s1", "repo-x", "default"), projectsOf("repo-a", "repo-x"));

        // A move names only the resource; the request carries no environments.
        projects.moveProjectResource(MoveProjectsResourcesRequest.newBuilder().addMoveProjectResourceRequest(
                MoveProjectResourcesRequest.newBuilder().setSourceProject("s1").setTargetProject("s2")
                        .putAllResources(repo("repo-a", ProjectResourceEntity.newBuilder()))).build());
        assertEquals(Map.of("repo-a", "s2"), projectsOf("repo-a"));

        projects.shareProjectResource(ShareProjectsResourcesRequest.newBuilder().addShareProjectResources(
                ShareProjectResourcesRequest.newBuilder().setSourceProject("s2")
                        .putAllResources(repo("repo-a", ProjectResourceEntity.newBuilder().addSharedWithProjects("s1")))).build());
        // The share is read back on the owner s2, which lists s1 in sharedWithProjects.
        assertEquals(List.of("s1"), resourcesOf("s2").get(0).getSharedWithProjectsList());

        projects.removeProjectResources(RemoveProjectResourcesRequest.newBuilder().setProjectKey("s2")
                .putAllResources(repo("repo-a", ProjectResourceEntity.newBuilder())).build());
        // After the removal, s2 streams no REPO resources at all, so the result is an empty list.
        assertEquals(List.of(), resourcesOf("s2"));
    }

    @Test
    void aMoveToAnUnknownProjectLeavesTheResourceWhereItWas() {
        create("f1");
        projects.upsertProjectResources(EditProjectResourcesRequest.newBuilder().setProjectKey("f1")
                .putAllResources(repo("repo-f", ProjectResourceEntity.newBuilder())).build());
        // The target "nope" was never created, so the move is refused with NOT_FOUND; both later
        // checks confirm that repo-f is still in f1.
        StatusRuntimeException refused = assertThrows(StatusRuntimeException.class, () -> projects.moveProjectResource(
                MoveProjectsResourcesRequest.newBuilder().addMoveProjectResourceRequest(MoveProjectResourcesRequest.newBuilder()
                        .setSourceProject("f1").setTargetProject("nope").putAllResources(repo("repo-f", ProjectResourceEntity.newBuilder()))).build()));
        assertEquals(Status.Code.NOT_FOUND, refused.getStatus().getCode());
        assertEquals(Map.of("repo-f", "f1"), projectsOf("repo-f"));
        // next() takes the first streamed project; getResourcesOrThrow fails the test if the model
        // has no REPO entry.
        ProjectModel f1 = projects.getProjects(GetProjectsRequest.newBuilder().setProjectKey("f1").build()).next().getProjects();
        assertEquals(List.of("repo-f"), f1.getResourcesOrThrow("REPO").getResourcesList().stream()
                .map(ProjectResourceEntity::getResourceName).toList());
    }

    @Test
    void subscribersReceiveProjectChangesAndKeepAlives() throws InterruptedException {
        BlockingQueue<AffectedProjectsResponse> received = new LinkedBlockingQueue<>();
        // Calls started inside run() inherit this cancellable context, so the cancel in the
        // finally block ends the server stream.
        Context.CancellableContext subscription = Context.current().withCancellation();
        subscription.run(() -> server.adminStub(ProjectResourceGrpc::newStub).onProjectsAffected(
                OnProjectsAffectedRequest.getDefaultInstance(), collector(received)));
        try {
            // The first message expected on a fresh subscription is a keep-alive; if none comes
            // within five seconds, poll returns null and dereferencing it fails the test.
            assertEquals(ConfigChangeType.KEEP_ALIVE, received.poll(5, TimeUnit.SECONDS).getType());
            create("w1");
            // Keep-alives keep arriving every second, so nextChange skips them to reach the UPSERT
            // for w1.
            AffectedProjectsResponse change = nextChange(received);
            assertEquals("w1", change.getProjectKey());
            assertEquals(ProjectUpdateType.PROJECT, change.getEntityType());
            assertEquals(ConfigChangeType.UPSERT, change.getType());
        } finally {
            subscription.cancel(null);
        }
    }

    @Test
    void bidiSubscribersReceiveChangesAndAcknowledgeThem() throws InterruptedException {
        BlockingQueue<AffectedProjectsResponse> received = new LinkedBlockingQueue<>();
        Context.CancellableContext subscription = Context.current().withCancellation();
        // Holds the request observer returned by onProjectsUpdate; it is added inside run() and
        // read at index 0 to send acknowledgements.
        List<StreamObserver<OnProjectsAffectedRequest>> acks = new ArrayList<>();
        StreamObserver<AffectedProjectsResponse> acknowledging = new StreamObserver<>() {
            public void onNext(AffectedProjectsResponse value) {
                received.add(value);
                // Each received message is acknowledged by echoing its message id back on the
                // request stream.
                acks.get(0).onNext(OnProjectsAffectedRequest.newBuilder().setMessageId(value.getMessageId()).build());
            }

            public void onError(Throwable t) {
            }

            public void onCompleted() {
            }
        };
        subscription.run(() -> acks.add(server.adminStub(ProjectResourceGrpc::newStub).onProjectsUpdate(acknowledging)));
        try {
            // Waits briefly after subscribing before triggering changes, so the subscription is in
            // place when the first change is published.
            Thread.sleep(500);
            create("b1");
            projects.upsertProjectUsers(ProjectMembersRequest.newBuilder().setProjectKey("b1")
                    .putMembers("ann", ProjectMembership.newBuilder().addRoles("Viewer").build()).build());
            // Changes arrive in the order they were made: first the project upsert for b1, then a
            // USER change whose entity names list only ann.
            assertEquals("b1", nextChange(received).getProjectKey());
            AffectedProjectsResponse member = nextChange(received);
            assertEquals(ProjectUpdateType.USER, member.getEntityType());
            assertEquals(List.of("ann"), member.getEntityNamesList());
        } finally {
            subscription.cancel(null);
        }
        // After the cancel, creating another project must finish within five seconds, which shows
        // that publishing does not hang on the cancelled subscriber.
        Thread.sleep(200);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> create("b2"));
    }

    @Test
    void aBidiSubscriberThatDoesNotAcknowledgeIsClosedWithDeadlineExceeded() throws Exception {
        CompletableFuture<Throwable> closed = new CompletableFuture<>();
        StreamObserver<AffectedProjectsResponse> silent = new StreamObserver<>() {
            public void onNext(AffectedProjectsResponse value) {
            }

            public void onError(Throwable t) {
                closed.complete(t);
            }

            public void onCompleted() {
            }
        };
        // A separate server with a 300 ms bidi timeout; try-with-resources closes it even when an
        // assertion fails.
        try (RunningServer impatient = RunningServer.start(Map.of("access.project.bidi-timeout-millis", 300))) {
            // The silent observer never acknowledges, so once the change for n1 is pushed, the
            // server ends the stream and onError completes the future with DEADLINE_EXCEEDED.
            impatient.adminStub(ProjectResourceGrpc::newStub).onProjectsUpdate(silent);
            Thread.sleep(500);
            impatient.adminStub(ProjectResourceGrpc::newBlockingStub).createProject(ProjectModel.newBuilder()
                    .setProjectKey("n1").setName("Project n1").build());
            assertEquals(Status.Code.DEADLINE_EXCEEDED, Status.fromThrowable(closed.get(5, TimeUnit.SECONDS)).getCode());

            // Builds the observer directly with a collecting sink, the server's exception mapper
            // resolver, and extractors that read the message id from requests and from responses.
            var observer = new BidiServerStreamObserver<OnProjectsAffectedRequest, AffectedProjectsResponse>(
                    collector(new LinkedBlockingQueue<>()), impatient.bean(GrpcExceptionMapperResolver.class),
                    OnProjectsAffectedRequest::getMessageId, AffectedProjectsResponse::getMessageId, 50);
            // No acknowledgement is ever fed to this observer, so the future returned for m1 is
            // expected to complete with false.
            assertFalse(observer.sendMessage(AffectedProjectsResponse.newBuilder().setMessageId("m1").build())
                    .get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void theV2ReadsAnswerFromTheProjectStore() {
        // Sets up v1 with ann as a Project Admin user, ops as a Project Admin group, and a custom
        // Tester role on DEV; the V2 queries below read these back.
        create("v1");
        projects.upsertProjectUsers(ProjectMembersRequest.newBuilder().setProjectKey("v1")
                .putMembers("ann", ProjectMembership.newBuilder().addRoles("Project Admin").build()).build());
        projects.upsertProjectGroups(ProjectMembersRequest.newBuilder().setProjectKey("v1")
                .putMembers("ops", ProjectMembership.newBuilder().addRoles("Project Admin").build()).build());
        projects.createProjectRole(ProjectRole.newBuilder().setProjectKey("v1")
                .setRole(RoleModel.newBuilder().setName("Tester").setType(RoleType.CUSTOM).addEnvironments("DEV")).build());

        List<String> keys = new ArrayList<>();
        projectsV2.getProjects(GetProjectRequest.newBuilder().setProjectKey("v1").build()).forEachRemaining(p -> keys.add(p.getProjectKey()));
        assertEquals(List.of("v1"), keys);
        // An unknown key yields an empty stream, not an error.
        assertTrue(!projectsV2.getProjects(GetProjectRequest.newBuilder().setProjectKey("unknown").build()).hasNext());
        List<String> all = new ArrayList<>();
        projectsV2.getAllProjectsKeys(GetProjectsKeysRequest.getDefaultInstance()).forEachRemaining(k -> all.add(k.getProjectKey()));
        assertTrue(all.contains("v1"));
        // The slim project's admin users list holds only ann; the admin group ops does not appear
        // in the users list.
        assertEquals(List.of("ann"), projectsV2.getSlimProject(GetProjectRequest.newBuilder().setProjectKey("v1").build())
                .getAdminMembers().getUsersList());
        List<String> environments = new ArrayList<>();
        projectsV2.getProjectEnvironments(GetProjectEnvironmentsRequest.newBuilder().setProjectKey("v1").build())
                .forEachRemaining(r -> r.getEnvironmentsList().forEach(e -> environments.add(e.getName())));
        assertEquals(List.of("DEV"), environments);
        List<String> roles = new ArrayList<>();
        projectsV2.getProjectRoles(ProjectRolesRequest.newBuilder().setProjectKey("v1").build()).forEachRemaining(r -> roles.add(r.getName()));
        assertTrue(roles.contains("Tester"));
        List<String> byUser = new ArrayList<>();
        projectsV2.getAllProjectsByGlobalRoleAndUser(GetProjectsByGlobalRoleAndUserRequest.newBuilder()
                .setRoleName("Project Admin").setUsername("ann").build()).forEachRemaining(r -> byUser.add(r.getProjectKey()));
        assertEquals(List.of("v1"), byUser);
        Map<String, List<String>> byGroup = new HashMap<>();
        projectsV2.getAllProjectsByGlobalRoleAndGroups(GetProjectsByGlobalRoleAndGroupsRequest.newBuilder()
                .setRoleName("Project Admin").addGroups("ops").addGroups("none").build())
                .forEachRemaining(r -> byGroup.put(r.getGroupName(), r.getProjectKeysList()));
        // Every requested group gets an entry, so "none", which has no projects, maps to an empty
        // list.
        assertEquals(Map.of("ops", List.of("v1"), "none", List.of()), byGroup);
        assertEquals("Project v1", projectsV2.getProjectKeysToNames(GetProjectKeysToNamesRequest.getDefaultInstance())
                .getProjectsMap().get("v1"));
        // The user "nobody" is a member of nothing, so v1 is found only through the group ops.
        assertEquals(List.of("v1"), projectsV2.getProjectKeysByMembers(GetProjectKeysByMembersRequest.newBuilder()
                .setUserName("nobody").addGroups("ops").build()).getProjectKeysList());
    }

    /**
     * Queues every received value and ignores errors and completion, so a failed stream shows up
     * only as a poll timeout.
     */
    private static <T> StreamObserver<T> collector(BlockingQueue<T> received) {
        return new StreamObserver<>() {
            public void onNext(T value) {
                received.add(value);
            }

            public void onError(Throwable t) {
            }

            public void onCompleted() {
            }
        };
    }

    /**
     * Returns the first non-keep-alive message, or null if a single poll waits five seconds with
     * nothing arriving.
     */
    private static AffectedProjectsResponse nextChange(BlockingQueue<AffectedProjectsResponse> received) throws InterruptedException {
        AffectedProjectsResponse next = received.poll(5, TimeUnit.SECONDS);
        while (next != null && next.getType() == ConfigChangeType.KEEP_ALIVE) {
            next = received.poll(5, TimeUnit.SECONDS);
        }
        return next;
    }
}
