/*
 * Implements the unary invokeService gRPC call. It hands the raw request bytes and the requested
 * service name to ServiceInvoker, then wraps the returned bytes, together with the request id, in
 * a ServerResponse. A missing request id is replaced with a random one, and the invoker receives
 * the same id the response carries. addService registers services on the same ServiceInvoker that
 * serves the calls.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

import java.util.Random;

import org.jalrenor.access.server.rpc.ServiceInvoker;
import org.jalrenor.access.server.rpc.grpc.MsInteraction;
import org.jalrenor.access.server.rpc.grpc.RPCServiceGrpc;
import org.jalrenor.access.server.service.RpcService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GrpcService extends RPCServiceGrpc.RPCServiceImplBase {

  private static final Logger log = LoggerFactory.getLogger(GrpcService.class);


  ServiceInvoker serviceInvoker;

  @Autowired
  public GrpcService(ServiceInvoker serviceInvoker) {
    this.serviceInvoker = serviceInvoker;
  }

  @Override
  public void invokeService(MsInteraction.ServerRequest request, StreamObserver<MsInteraction.ServerResponse> responseObserver) {

    log.debug("invokeService with request: " + request.getContext().getRequestId());
    try {
      String requestId = request.getContext().getRequestId();

      // Protobuf string getters return an empty string for an unset field, so this check covers an
      // absent id.
      if (requestId.isEmpty()) {
        requestId = generateRequestId();
        log.debug("Generated request id: " + requestId);
      }
      MsInteraction.ResponseContext context =
          MsInteraction.ResponseContext.newBuilder().setRequestId(requestId).build();

      byte[] response = serviceInvoker.invoke(
          request.getRequest().newInput(),
          request.getContext().getRequestedService(), requestId);

      ByteString respBytes = ByteString.copyFrom(response);

      MsInteraction.ServerResponse reply =
          MsInteraction.ServerResponse.newBuilder()
              .setContext(context)
              .setResponse(respBytes).build();

      responseObserver.onNext(reply);
      responseObserver.onCompleted();
    } catch (Exception e) {
      // Any failure, including one from the invoker or a null response array, reaches the client
      // as an error status, and onNext and onCompleted are then skipped.
      log.error("Failed creating response", e);
      responseObserver.onError(e);
    }
  }

  private String generateRequestId() {
    // The generator is reseeded from nanoTime on every call. The id is the decimal text of a
    // signed long, so it may begin with a minus sign, for example -4527.
    Random random = new Random(System.nanoTime());
    return "" + random.nextLong();
  }

  public void addService(RpcService service) {
    serviceInvoker.addService(service);
  }


}
