/*
 * Call credentials that put a fixed token into the JF_TOKEN_MD_KEY header of each call they are
 * attached to.
 */
package org.jalrenor.access.server.rpc.client.grpc;

import io.grpc.CallCredentials;
import io.grpc.Metadata;

import java.util.concurrent.Executor;

import org.jalrenor.access.server.rpc.common.Configuration;

public class JustSimpleTokenCallCredentials extends CallCredentials {
    private final String token;

    @Override
    public void applyRequestMetadata(CallCredentials.RequestInfo requestInfo, Executor appExecutor,
            final CallCredentials.MetadataApplier applier) {
        // The header is built on the supplied executor and handed back through applier.apply,
        // which lets the metadata step complete asynchronously.
        appExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Metadata headers = new Metadata();
                headers.put(Configuration.JF_TOKEN_MD_KEY, token);
                applier.apply(headers);
            }
        });
    }

    public JustSimpleTokenCallCredentials(String token) {
        this.token = token;
    }
}
