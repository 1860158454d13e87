package org.jalrenor.access.server.rpc.grpc;

import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.service.RpcService;

/**
 * The gRPC server of the access service.
 */
public interface GrpcServer {

    int getPort();

    int getActualPort();

    void setPort(int grpcPort);

    /**
     * Starts serving and returns the port actually bound.
     */
    int start();

    /**
     * Starts the server when the settings enable gRPC.
     */
    void initGrpcServer();

    void stop();

    void addService(RpcService service);

    void setKeyPairProvider(KeyPairProvider keyPairProvider);
}
