/*
 * Tests the platform config RPCs and the separate migration resource against one shared server:
 * setting configs and reading them by key or pattern, deleting them, batch set and delete, version
 * checks, subscriptions to changes, and the switch to an external handler. The keysMatching helper
 * reads only key names through a pattern lookup. The tests use distinct key prefixes because
 * configs stored by one test stay on the shared server.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigMigrationRequest;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigMigrationResourceGrpc;
import org.jalrenor.access.proto.generated.PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc.PlatformConfigResourceBlockingStub;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlatformConfigTest {

    private static RunningServer server;
    private static PlatformConfigResourceBlockingStub configs;
    private static PlatformConfigMigrationResourceBlockingStub migration;

    @BeforeAll
    static void start() {
        // A one-second heartbeat interval is set so that a keep-alive should reach the
        // subscription test within its 5-second poll.
        server = RunningServer.start(Map.of("access.heartbeat-interval-seconds", 1));
        configs = server.adminStub(PlatformConfigResourceGrpc::newBlockingStub);
        migration = server.adminStub(PlatformConfigMigrationResourceGrpc::newBlockingStub);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    private static ConfigModel config(String key, String value) {
        return ConfigModel.newBuilder().setConfigKey(key).setValue(value).build();
    }

    private static List<String> keysMatching(String pattern) {
        // Returns only the keys, in the order the server returns them.
        return configs.getConfigByPattern(GetConfigByPatternRequest.newBuilder().setKeyPattern(pattern).build())
                .getConfigsList().stream().map(ConfigModel::getConfigKey).toList();
    }

    @Test
    void configsAreSetReadByKeyOrPatternAndDeleted() {
        configs.setConfig(config("mail.server.host", "smtp.local"));
        configs.setConfig(config("mail.server.port", "25"));
        configs.setConfig(config("ldap.url", "ldap://local"));
        assertEquals("smtp.local", configs.getConfig(GetConfigRequest.newBuilder().setConfigKey("mail.server.host").build()).getValue());
        // mail.* must match both mail keys in the order host then port, and must leave ldap.url
        // out.
        assertEquals(List.of("mail.server.host", "mail.server.port"), keysMatching("mail.*"));
        configs.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey("mail.server.port").build());
        assertEquals(List.of("mail.server.host"), keysMatching("mail.*"));
        // A missing key yields an empty default ConfigModel rather than an error status.
        assertEquals(ConfigModel.getDefaultInstance(), configs.getConfig(GetConfigRequest.newBuilder().setConfigKey("mail.server.port").build()));
    }

    @Test
    void migrationSetsAndDeletesInBatchesAndListsMigratableConfigs() {
        migration.setConfigs(SetConfigsRequest.newBuilder().addConfigs(config("batch.a", "1")).addConfigs(config("batch.b", "2")).build());
        // Only the batch. keys are compared, because migratable configs also include keys set by
        // other tests.
        assertEquals(List.of("batch.a", "batch.b"), migration.getMigratableConfigs(ConfigMigrationRequest.getDefaultInstance())
                .getConfigsList().stream().map(ConfigModel::getConfigKey).filter(key -> key.startsWith("batch.")).toList());
        // One call deletes both keys, after which the pattern lookup must find no batch keys at
        // all.
        migration.deleteConfigs(DeleteConfigsRequest.newBuilder().addConfigKey("batch.a").addConfigKey("batch.b").build());
        assertEquals(List.of(), keysMatching("batch.%"));
    }

    @Test
    void aSetNamingAnOutdatedVersionFails() {
        migration.setConfig(config("versioned", "1"));
        long version = migration.getConfig(GetConfigRequest.newBuilder().setConfigKey("versioned").build()).getVersion();
        // A set that names the current version succeeds and moves the stored version on.
        migration.setConfig(config("versioned", "2").toBuilder().setVersion(version).build());
        // Setting again with the version read before the last set must fail with INVALID_ARGUMENT.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() ->
                migration.setConfig(config("versioned", "3").toBuilder().setVersion(version).build())));
    }

    @Test
    void subscribersReceiveTheirKeysUpdatesDeletesAndKeepAlives() throws InterruptedException {
        BlockingQueue<AffectedConfigsResponse> received = new LinkedBlockingQueue<>();
        Context.CancellableContext subscription = Context.current().withCancellation();
        subscription.run(() -> server.adminStub(PlatformConfigResourceGrpc::newStub).onConfigAffected(
                OnConfigAffectedRequest.newBuilder().addRelevantKeys("watched").build(), new StreamObserver<>() {
                    public void onNext(AffectedConfigsResponse value) {
                        received.add(value);
                    }

                    public void onError(Throwable t) {
                    }

                    public void onCompleted() {
                    }
                }));
        try {
            // The first message must be a keep-alive; a null poll fails the test on getType.
            assertEquals(ConfigUpdateType.KEEP_ALIVE, received.poll(5, TimeUnit.SECONDS).getType());
            // other.key is expected to produce no UPDATE, since a third UPDATE collected ahead of
            // the others would change the compared list.
            configs.setConfig(config("other.key", "x"));
            configs.setConfig(config("app.watched.key", "y"));
            configs.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey("app.watched.key").build());
            List<String> updates = new ArrayList<>();
            // Keep-alives are skipped, and the loop stops after two UPDATE messages; a 5-second
            // gap makes poll return null and fails the test.
            while (updates.size() < 2) {
                AffectedConfigsResponse next = received.poll(5, TimeUnit.SECONDS);
                if (next.getType() == ConfigUpdateType.UPDATE) {
                    updates.add(next.getConfiguration().getConfigKey() + "=" + next.getConfiguration().getValue());
                }
            }
            // Both the set and the delete of app.watched.key are expected as UPDATE messages that
            // carry the value y.
            assertEquals(List.of("app.watched.key=y", "app.watched.key=y"), updates);
        } finally {
            subscription.cancel(null);
        }
    }

    @Test
    void theOtherConfigHandlerMakesEveryCallUnavailable() {
        // Switches the setting on the shared server at run time; the finally block switches it
        // back so the other tests still reach the built-in handler.
        server.set("platform-config.external-handler.enabled", true);
        try {
            assertEquals(Status.Code.UNAVAILABLE, codeOf(() -> configs.setConfig(config("k", "v"))));
            assertEquals(Status.Code.UNAVAILABLE, codeOf(() -> configs.getConfig(GetConfigRequest.newBuilder().setConfigKey("k").build())));
            assertEquals(Status.Code.UNAVAILABLE, codeOf(() -> keysMatching("*")));
            assertEquals(Status.Code.UNAVAILABLE, codeOf(() -> configs.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey("k").build())));
            // The subscription stream fails only when iterated, so hasNext is needed to raise
            // UNAVAILABLE.
            assertEquals(Status.Code.UNAVAILABLE, codeOf(() -> server.adminStub(PlatformConfigResourceGrpc::newBlockingStub)
                    .onConfigAffected(OnConfigAffectedRequest.getDefaultInstance()).hasNext()));
            // The migration resource must keep working while every call on the platform config
            // resource is unavailable.
            migration.setConfig(config("k", "v"));
        } finally {
            server.set("platform-config.external-handler.enabled", false);
        }
    }
}
