/*
 * Implements the server-streaming invalidation call. It holds the calling thread while it emits
 * its messages and then completes the stream.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import org.jalrenor.access.server.rpc.grpc.MsInvalidate;
import org.jalrenor.access.server.rpc.grpc.RPCStreamServiceGrpc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcStreamService extends RPCStreamServiceGrpc.RPCStreamServiceImplBase {

  private static final Logger log = LoggerFactory.getLogger(GrpcStreamService.class);

  @Override
  public void invalidationService(MsInvalidate.InvalidationRequest request, StreamObserver<MsInvalidate.InvalidationMessage> responseObserver) {
    log.debug("In invalidationService");

    // Streams ten numbered invalidation messages of the requested record type, one per second
    for (int i = 0; i < 10; i++) {
      MsInvalidate.InvalidationMessage message = MsInvalidate.InvalidationMessage.newBuilder()
                              .setRecordId("" + i)
                              .setRecordType(request.getRecordType())
                              .build();
      responseObserver.onNext(message);

      try {
        // Because of this pause after each send, one call occupies its handler thread for roughly
        // ten seconds.
        Thread.sleep(1000);

      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops early. The stream is still completed below with
        // the messages already sent.
        Thread.currentThread().interrupt();
        break;
      }
    }
    responseObserver.onCompleted();
  }
}
