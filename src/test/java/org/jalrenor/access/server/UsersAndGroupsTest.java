/*
 * Seeds a temporary home with etc/import.json before the server starts, then checks user and group
 * calls against that data. The import holds three users (alice, bob, carol) and two groups
 * (readers, writers), and the expected results below follow from it. The admin stubs for users,
 * users v2 and groups are made once and shared by all tests. Some tests change the shared server:
 * custom data on carol, a login by carol and an invited user.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Status;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.access.proto.generated.AuthenticateRequest;
import org.jalrenor.access.proto.generated.AuthenticationResourceGrpc;
import org.jalrenor.access.proto.generated.GetAdminGroupsRequest;
import org.jalrenor.access.proto.generated.GetAdminUsersRequest;
import org.jalrenor.access.proto.generated.GetGroupNameByExternalIdsRequest;
import org.jalrenor.access.proto.generated.GetUserCustomDataRequest;
import org.jalrenor.access.proto.generated.GetUserRequest;
import org.jalrenor.access.proto.generated.GetUserResponse;
import org.jalrenor.access.proto.generated.GroupResourceGrpc;
import org.jalrenor.access.proto.generated.GroupResourceGrpc.GroupResourceBlockingStub;
import org.jalrenor.access.proto.generated.GroupSortDirection;
import org.jalrenor.access.proto.generated.InvitationRequest;
import org.jalrenor.access.proto.generated.RegistrationRequest;
import org.jalrenor.access.proto.generated.RemoveUserCustomData;
import org.jalrenor.access.proto.generated.SearchGroupsRequest;
import org.jalrenor.access.proto.generated.SearchGroupsResponse;
import org.jalrenor.access.proto.generated.SearchUsersByPatternRequest;
import org.jalrenor.access.proto.generated.SearchUsersByPatternResponse;
import org.jalrenor.access.proto.generated.SortDirection;
import org.jalrenor.access.proto.generated.UserCredentials;
import org.jalrenor.access.proto.generated.UserCustomData;
import org.jalrenor.access.proto.generated.UserResourceGrpc;
import org.jalrenor.access.proto.generated.UserResourceGrpc.UserResourceBlockingStub;
import org.jalrenor.access.proto.generated.UserResourceV2Grpc;
import org.jalrenor.access.proto.generated.UserResourceV2Grpc.UserResourceV2BlockingStub;
import org.jalrenor.access.user.UsersUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UsersAndGroupsTest {

    /**
     * Name of a built-in user property; the import sets it to "true" in the custom data of alice
     * and of writers, and those are the only admin user and admin group expected below.
     */
    private static final String ADMIN_KEY = UsersUtil.BuiltInUserProperty.artifactory_admin.name();

    private static RunningServer server;
    private static UserResourceBlockingStub users;
    private static UserResourceV2BlockingStub usersV2;
    private static GroupResourceBlockingStub groups;

    @BeforeAll
    static void start() throws IOException {
        Path home = RunningServer.newHome();
        Files.createDirectories(home.resolve("etc"));
        // Written before the server starts so the import file is already in place; %1$s in the
        // text block is replaced by ADMIN_KEY. Bob is disabled and in both groups, carol has no
        // groups, readers has an external id and writers has admin privileges.
        Files.writeString(home.resolve("etc/import.json"), """
                {"users": [
                  {"username": "alice", "password": "alice-pw", "email": "alice@example.com", "groups": ["readers"],
                   "customData": {"%1$s": "true"}},
                  {"username": "bob", "password": "bob-pw", "status": "disabled", "groups": ["readers", "writers"]},
                  {"username": "carol", "password": "carol-pw"}
                 ],
                 "groups": [
                  {"name": "readers", "externalId": "ext-readers", "autoJoin": true},
                  {"name": "writers", "adminPrivileges": true, "customData": {"%1$s": "true"}}
                 ]}
                """.formatted(ADMIN_KEY));
        // Passing access.home makes RunningServer use this prepared folder as it is instead of
        // creating a new one.
        server = RunningServer.start(Map.of("access.home", home.toString()));
        users = server.adminStub(UserResourceGrpc::newBlockingStub);
        usersV2 = server.adminStub(UserResourceV2Grpc::newBlockingStub);
        groups = server.adminStub(GroupResourceGrpc::newBlockingStub);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    @Test
    void customDataIsSetReadAndRemoved() {
        // The value is set, read back and removed; reading it afterwards is NOT_FOUND, and writing
        // custom data for an unknown user is NOT_FOUND as well.
        users.createOrUpdateCustomData(UserCustomData.newBuilder().setUsername("carol").setKey("theme").setValue("dark").build());
        GetUserCustomDataRequest get = GetUserCustomDataRequest.newBuilder().setUsername("carol").setKey("theme").build();
        assertEquals("dark", users.getCustomData(get).getValue());
        users.removeCustomData(RemoveUserCustomData.newBuilder().setUsername("carol").setKey("theme").build());
        assertEquals(Status.Code.NOT_FOUND, codeOf(() -> users.getCustomData(get)));
        assertEquals(Status.Code.NOT_FOUND, codeOf(() -> users.createOrUpdateCustomData(
                UserCustomData.newBuilder().setUsername("nobody").setKey("theme").setValue("dark").build())));
    }

    @Test
    void usersAreSearchedByPatternPageByPage() {
        // "*o*" matches usernames containing an o, here bob and carol; descending with limit 1,
        // the first page is carol and its cursor leads to bob.
        SearchUsersByPatternRequest firstPage = SearchUsersByPatternRequest.newBuilder()
                .setFilter("*o*").setLimit(1).setDirection(SortDirection.DESC).setIncludeExtendedData(true).build();
        SearchUsersByPatternResponse first = users.searchUsersByPattern(firstPage);
        assertEquals(List.of("carol"), first.getUsersList().stream().map(u -> u.getUsername()).toList());
        SearchUsersByPatternResponse second = users.searchUsersByPattern(firstPage.toBuilder().setCursor(first.getCursor()).build());
        assertEquals("bob", second.getUsers(0).getUsername());
        assertEquals("disabled", second.getUsers(0).getExtendedUserData().getStatus());
        // The group order in the response is not relied on, so the list is sorted before
        // comparing.
        assertEquals(List.of("readers", "writers"), second.getUsers(0).getExtendedUserData().getGroupsList().stream().sorted().toList());
        // Descending after "bob" leaves no name containing an o (alice has none), so a page
        // starting at cursor "bob" is empty.
        assertEquals(0, users.searchUsersByPattern(firstPage.toBuilder().setCursor("bob").build()).getUsersCount());
    }

    @Test
    void aLoginIsRecordedAsTheUsersLastLogin() {
        // Taken before authenticating, so the recorded last login of carol must be at or after
        // this instant.
        long before = System.currentTimeMillis();
        server.adminStub(AuthenticationResourceGrpc::newBlockingStub).authenticate(AuthenticateRequest.newBuilder()
                .setUserCredentials(UserCredentials.newBuilder().setUsername("carol").setPassword("carol-pw")).build());
        SearchUsersByPatternResponse found = users.searchUsersByPattern(SearchUsersByPatternRequest.newBuilder()
                .setFilter("carol").setIncludeExtendedData(true).build());
        assertTrue(found.getUsers(0).getExtendedUserData().getLastLoggedInMillis() >= before);
    }

    @Test
    void adminUsersAndGroupsComeFromTheAdminFlag() {
        assertEquals(List.of("alice"), users.getAdminUsers(GetAdminUsersRequest.getDefaultInstance()).getAdminUsersList());
        assertEquals(List.of("writers"), groups.getAdminGroups(GetAdminGroupsRequest.getDefaultInstance()).getAdminGroupsList());
    }

    @Test
    void anInvitedUserRegistersWithTheMailedToken() throws IOException {
        // Inviting by email creates a pending user named by that address and writes an invitation
        // mail into the home's mail folder.
        users.invite(InvitationRequest.newBuilder().setInvitedEmail("dave@example.com").build());
        GetUserRequest dave = GetUserRequest.newBuilder().setUsername("dave@example.com").build();
        assertEquals("pending", usersV2.getUserByUsername(dave).getStatus());
        Path mail;
        // Only the first file is read, so the folder is expected to hold this invitation's mail.
        try (var files = Files.list(server.home().resolve("mail"))) {
            mail = files.findFirst().orElseThrow();
        }
        // The token is the run of word characters after "registration token " in the mail text.
        Matcher token = Pattern.compile("registration token (\\w+)").matcher(Files.readString(mail));
        assertTrue(token.find());
        RegistrationRequest register = RegistrationRequest.newBuilder()
                .setRegistrationToken(token.group(1)).setPassword("dave-pw").build();
        // Registering with the token and a password turns the user from pending to enabled; the
        // same request again fails as INVALID_ARGUMENT, since the token cannot be used a second
        // time.
        users.register(register);
        assertEquals("enabled", usersV2.getUserByUsername(dave).getStatus());
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> users.register(register)));
    }

    @Test
    void aUserIsReadByUsername() {
        GetUserResponse bob = usersV2.getUserByUsername(GetUserRequest.newBuilder().setUsername("bob").build());
        assertEquals("disabled", bob.getStatus());
        // Sorted because the order of the groups is not fixed.
        assertEquals(List.of("readers", "writers"), bob.getGroupsList().stream().sorted().toList());
        // A username with a slash is refused as INVALID_ARGUMENT, while a well-formed name that is
        // not present is NOT_FOUND.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() ->
                usersV2.getUserByUsername(GetUserRequest.newBuilder().setUsername("bad/name").build())));
        assertEquals(Status.Code.NOT_FOUND, codeOf(() ->
                usersV2.getUserByUsername(GetUserRequest.newBuilder().setUsername("nobody").build())));
    }

    @Test
    void groupsAreSearchedAndFoundByExternalId() {
        // "*ers" matches readers and writers; descending with limit 1 gives writers first, which
        // has admin privileges from the import.
        SearchGroupsResponse page = groups.searchGroupsByPattern(SearchGroupsRequest.newBuilder()
                .setFilter("*ers").setDirection(GroupSortDirection.DESC).setLimit(1).setIncludeExtendedData(true).build());
        assertEquals("writers", page.getGroups(0).getName());
        assertTrue(page.getGroups(0).getExtendedGroupData().getAdminPrivileges());
        // The next page, with no limit set, holds the one group that is left, readers.
        SearchGroupsResponse next = groups.searchGroupsByPattern(SearchGroupsRequest.newBuilder()
                .setFilter("*ers").setDirection(GroupSortDirection.DESC).setCursor(page.getCursor()).build());
        assertEquals(List.of("readers"), next.getGroupsList().stream().map(g -> g.getName()).toList());
        // Only known external ids appear in the map; "ext-unknown" is left out rather than failing
        // the call.
        assertEquals(Map.of("ext-readers", "readers"), groups.getGroupNameByExternalIds(GetGroupNameByExternalIdsRequest.newBuilder()
                .addExternalIds("ext-readers").addExternalIds("ext-unknown").build()).getNamesMap());
    }
}
