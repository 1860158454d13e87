/*
 * Serves a client-streaming heartbeat call: the caller must be a service admin when the stream
 * opens, and each incoming message is mapped to ServiceNode objects and recorded in
 * TopologyService. A per-stream field tracks the batch being recorded so that errors and stream
 * completion can report it. When the client finishes, one SendHeartbeatResponse is sent and the
 * call is closed.
 */
package org.jalrenor.access.server.rpc.service;

import com.jalrenor.access.v1.serviceregistry.ServiceRegistryResourceGrpc;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.List;

import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.endpoint.TopologyService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpcServiceRegistryResource extends ServiceRegistryResourceGrpc.ServiceRegistryResourceImplBase {

    private static final Logger log = LoggerFactory.getLogger(RpcServiceRegistryResource.class);

    private final TopologyService topologyService;
    private final ProtoServiceNodeMapper protoServiceNodeMapper;
    private final AuthorizationService authorizationService;

    @Autowired
    public RpcServiceRegistryResource(TopologyService topologyService,
                                      ProtoServiceNodeMapper protoServiceNodeMapper,
                                      AuthorizationService authorizationService) {
        this.topologyService = topologyService;
        this.protoServiceNodeMapper = protoServiceNodeMapper;
        this.authorizationService = authorizationService;

    }

    @Override
    public StreamObserver<Serviceregistry.HeartbeatInfo> sendHeartbeat(
        StreamObserver<Serviceregistry.SendHeartbeatResponse> responseObserver) {
        // Checked once per stream, before the observer exists, so no message is processed for a
        // caller that fails the check.
        authorizationService.assertServiceAdmin();
        return new StreamObserver<>() {
            // Holds a batch only while record runs; it is reset to null after a successful record,
            // so it stays set only when record throws, leaving that batch for onError or
            // onCompleted.
            List<ServiceNode> currentHeartBeat;

            @Override
            public void onNext(Serviceregistry.HeartbeatInfo heartBeat) {
                List<Serviceregistry.ServiceInfo> heartBeatServicesList = heartBeat.getServicesList();
                heartBeatServicesList.forEach(service -> log.debug(
                    "recording heartbeat for serviceId: {} and nodeId: {}", service.getServiceId(),
                    service.getNodeId()));
                List<ServiceNode> servicesList = protoServiceNodeMapper.grpcServiceInfoListToServiceNodeList(
                    heartBeatServicesList);
                currentHeartBeat = servicesList;
                topologyService.record(servicesList.toArray(new ServiceNode[0]));
                currentHeartBeat = null;
            }

            @Override
            public void onError(Throwable t) {
                // Passes the unfinished batch, or null when every batch was recorded, and the
                // service builds the message used both in the log and as the INTERNAL status
                // description.
                String errorMessage = topologyService.onError(currentHeartBeat, t);
                log.warn("got error from topology heartbeat: {}", errorMessage);

                responseObserver.onError(
                    Status.INTERNAL.withDescription(errorMessage).withCause(t).asRuntimeException());
            }

            @Override
            public void onCompleted() {
                // A non-null batch here means the last record call threw, so it is handed to
                // recordLost before the reply is sent.
                if (currentHeartBeat != null) {
                    topologyService.recordLost(currentHeartBeat);
                }
                responseObserver.onNext(
                    Serviceregistry.SendHeartbeatResponse.newBuilder()
                        .setMessage("Receiving heartbeats completed").build()
                );
                responseObserver.onCompleted();
            }
        };
    }
}
