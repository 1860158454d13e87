/*
 * Tests the permission RPCs against one shared server: upserting batches that share a display
 * name, the listing lookups by display name, names, ids and resource type, deletion, subscriptions
 * to change events, and the rejected search and create calls. Each test writes under its own
 * display name and user and group names, because the shared server keeps every permission stored
 * by an earlier test. The permission and upsert helpers build every stored permission in the same
 * shape, so tests differ only by display name, resource type, user and group.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.proto.generated.Action;
import org.jalrenor.access.proto.generated.AffectedEntitiesResponse;
import org.jalrenor.access.proto.generated.AffectedEntitiesType;
import org.jalrenor.access.proto.generated.CreatePermissionsRequest;
import org.jalrenor.access.proto.generated.DeletePermissionsRequest;
import org.jalrenor.access.proto.generated.DisplayNameAndResourceType;
import org.jalrenor.access.proto.generated.ListPermissionsRequest;
import org.jalrenor.access.proto.generated.ListPermissionsStreamRequest;
import org.jalrenor.access.proto.generated.OnPermissionsAffectedRequest;
import org.jalrenor.access.proto.generated.Permission;
import org.jalrenor.access.proto.generated.PermissionAction;
import org.jalrenor.access.proto.generated.PermissionResourceGrpc;
import org.jalrenor.access.proto.generated.PermissionResourceGrpc.PermissionResourceBlockingStub;
import org.jalrenor.access.proto.generated.PermissionsIds;
import org.jalrenor.access.proto.generated.ResourceType;
import org.jalrenor.access.proto.generated.SearchPermissionsRequest;
import org.jalrenor.access.proto.generated.UpsertPermissionRequest;
import org.jalrenor.access.proto.generated.UpsertPermissionsRequest;
import org.jalrenor.access.proto.generated.UsersGroupsNames;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionsTest {

    private static RunningServer server;
    private static PermissionResourceBlockingStub permissions;

    @BeforeAll
    static void start() {
        // A one-second heartbeat interval is set so that a keep-alive should reach the
        // subscription test well inside its 5-second polls.
        server = RunningServer.start(Map.of("access.heartbeat-interval-seconds", 1));
        // One admin blocking stub shared by the helpers and every test.
        permissions = server.adminStub(PermissionResourceGrpc::newBlockingStub);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    private static UpsertPermissionRequest permission(String displayName, ResourceType type, String user, String group) {
        // Every built permission has the same custom data, gives the user READ and DEPLOY, and
        // gives the group MANAGE, so assertions can rely on those actions.
        return UpsertPermissionRequest.newBuilder().setDisplayName(displayName).setResourceType(type)
                .setCustomData("{\"targets\":[\"repo-1\"]}")
                .addUserActions(PermissionAction.newBuilder().setName(user).addActions(Action.READ).addActions(Action.DEPLOY))
                .addGroupActions(PermissionAction.newBuilder().setName(group).addActions(Action.MANAGE))
                .build();
    }

    private static List<Permission> upsert(UpsertPermissionRequest... requests) {
        // Sends all given requests as one batch and returns what the server stored; with no
        // arguments it sends an empty batch, which the server rejects.
        return permissions.upsertPermissions(UpsertPermissionsRequest.newBuilder().addAllPermissions(List.of(requests)).build())
                .getPermissionsList();
    }

    @Test
    void upsertStoresOnePermissionPerResourceTypeUnderOneDisplayName() {
        // The same display name with two resource types is stored as two separate permissions.
        List<Permission> stored = upsert(permission("dev", ResourceType.REPO, "ann", "devs"),
                permission("dev", ResourceType.BUILD, "ann", "devs"));
        assertEquals(2, stored.size());
        // The user actions are flattened and sorted by enum order, so the check does not depend on
        // the order the server returns them in.
        assertEquals(List.of(Action.READ, Action.DEPLOY), stored.get(0).getUserActionsList().stream()
                .flatMap(action -> action.getActionsList().stream()).sorted().toList());
        // Upserting dev for REPO again, now with user ben, must keep the REPO permission's id, so
        // it replaces the entry instead of adding one.
        List<Permission> replaced = upsert(permission("dev", ResourceType.REPO, "ben", "devs"));
        assertEquals(stored.stream().filter(p -> p.getResourceType() == ResourceType.REPO).findFirst().orElseThrow().getId(),
                replaced.get(0).getId());
        // Only REPO is left under dev, so an upsert replaces the whole set stored under a display
        // name and the BUILD entry from the first call is dropped.
        assertEquals(List.of(ResourceType.REPO), permissions.listPermissions(ListPermissionsRequest.newBuilder()
                .setDisplayNameAndResourceType(DisplayNameAndResourceType.newBuilder().setDisplayName("dev")).build())
                .getPermissionsList().stream().map(Permission::getResourceType).toList());

        // One batch mixing display names a and b is rejected with INVALID_ARGUMENT, and so is an
        // empty batch.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> upsert(permission("a", ResourceType.REPO, "ann", "devs"),
                permission("b", ResourceType.BUILD, "ann", "devs"))));
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> upsert()));
    }

    @Test
    void permissionsAreListedByEveryLookup() {
        // DESTINATION is used only here, so the stream filtered by that resource type must return
        // exactly this one permission.
        Permission stored = upsert(permission("ops", ResourceType.DESTINATION, "cat", "operators")).get(0);
        assertEquals(List.of(stored), permissions.listPermissions(ListPermissionsRequest.newBuilder()
                .setUsersGroupsNames(UsersGroupsNames.newBuilder().addGroupNames("operators")).build()).getPermissionsList());
        assertEquals(List.of(stored), permissions.listPermissions(ListPermissionsRequest.newBuilder()
                .setPermissionsIds(PermissionsIds.newBuilder().addPermissionIds(stored.getId())).build()).getPermissionsList());
        List<Permission> streamed = new ArrayList<>();
        permissions.listPermissionsStream(ListPermissionsStreamRequest.newBuilder().setResourceType(ResourceType.DESTINATION).build())
                .forEachRemaining(response -> streamed.add(response.getPermission()));
        assertEquals(List.of(stored), streamed);
        // Every permission streamed for user cat must equal the stored one.
        permissions.listPermissionsStream(ListPermissionsStreamRequest.newBuilder()
                .setUsersGroupsNames(UsersGroupsNames.newBuilder().addUserNames("cat")).build())
                .forEachRemaining(response -> assertEquals(stored, response.getPermission()));
        // A stream request with no filter is rejected; a blocking server stream reports its error
        // only when iterated, so hasNext is what raises it.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() ->
                permissions.listPermissionsStream(ListPermissionsStreamRequest.getDefaultInstance()).hasNext()));
    }

    @Test
    void deletedPermissionsAreGoneFromEveryLookup() {
        Permission stored = upsert(permission("tmp", ResourceType.POLICY, "dan", "temps")).get(0);
        // After deletion the permission must be missing from both the id lookup and the user-name
        // lookup.
        permissions.deletePermissions(DeletePermissionsRequest.newBuilder().addPermissionIds(stored.getId()).build());
        assertEquals(0, permissions.listPermissions(ListPermissionsRequest.newBuilder()
                .setPermissionsIds(PermissionsIds.newBuilder().addPermissionIds(stored.getId())).build()).getPermissionsCount());
        assertEquals(0, permissions.listPermissions(ListPermissionsRequest.newBuilder()
                .setUsersGroupsNames(UsersGroupsNames.newBuilder().addUserNames("dan")).build()).getPermissionsCount());
    }

    @Test
    void subscribersReceiveChangesAndKeepAlives() throws InterruptedException {
        BlockingQueue<AffectedEntitiesResponse> received = new LinkedBlockingQueue<>();
        // A call started inside this cancellable context is bound to it, so cancelling it in the
        // finally block ends the subscription stream.
        Context.CancellableContext subscription = Context.current().withCancellation();
        subscription.run(() -> server.adminStub(PermissionResourceGrpc::newStub).onPermissionsAffected(
                OnPermissionsAffectedRequest.getDefaultInstance(), new StreamObserver<>() {
                    public void onNext(AffectedEntitiesResponse value) {
                        received.add(value);
                    }

                    public void onError(Throwable t) {
                    }

                    public void onCompleted() {
                    }
                }));
        try {
            // The first event must be a keep-alive within 5 seconds; a timed-out poll returns null
            // and fails the test on getType.
            AffectedEntitiesResponse keepAlive = received.poll(5, TimeUnit.SECONDS);
            assertEquals(AffectedEntitiesType.KEEP_ALIVE, keepAlive.getType());
            Permission stored = upsert(permission("watched", ResourceType.REPO, "eve", "watchers")).get(0);
            AffectedEntitiesResponse change = received.poll(5, TimeUnit.SECONDS);
            // Keep-alives can arrive before the change, so they are skipped; a 5-second gap ends
            // the loop with null, and the next line then fails.
            while (change != null && change.getType() == AffectedEntitiesType.KEEP_ALIVE) {
                change = received.poll(5, TimeUnit.SECONDS);
            }
            // The change event must list the id of the permission that was just stored.
            assertTrue(change.getPermissionIdsList().contains(stored.getId()));
        } finally {
            subscription.cancel(null);
        }
    }

    @Test
    void searchAndCreateAreDeprecated() {
        // Both calls are rejected with INVALID_ARGUMENT even for an empty default request.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> permissions.searchPermissions(SearchPermissionsRequest.getDefaultInstance())));
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> permissions.createPermissions(CreatePermissionsRequest.getDefaultInstance())));
    }
}
