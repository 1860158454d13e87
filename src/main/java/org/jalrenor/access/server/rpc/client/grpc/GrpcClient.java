/*
 * Calls a remote gRPC service by encoding the request object as CBOR and wrapping it, with the
 * service name and an optional request id, in a protobuf ServerRequest. It then decodes the CBOR
 * response into the caller's class. Construction only stores the host, the port and the two TLS
 * flags; init builds the channel and the three stubs and must run before any call, and shutdown
 * closes the channel. The auth token is either bound to the gRPC Context around a call on the stub
 * with the interceptor, or sent as call credentials on the plain stub. registerClient opens a
 * server stream of invalidation messages and blocks, checking once a second, until that stream
 * completes.
 */
package org.jalrenor.access.server.rpc.client.grpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.google.protobuf.ByteString;

import io.grpc.CallCredentials;
import io.grpc.ClientInterceptor;
import io.grpc.Context;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NegotiationType;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.jalrenor.access.server.rpc.client.RpcClient;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.rpc.common.KeyPairProvider;
import org.jalrenor.access.server.rpc.common.ServiceContext;
import org.jalrenor.access.server.rpc.grpc.MsInteraction;
import org.jalrenor.access.server.rpc.grpc.MsInvalidate;
import org.jalrenor.access.server.rpc.grpc.RPCServiceGrpc;
import org.jalrenor.access.server.rpc.grpc.RPCStreamServiceGrpc;

@SuppressWarnings("rawtypes")
public class GrpcClient implements RpcClient {

    private static final Logger logger = Logger.getLogger(GrpcClient.class.getName());
    /**
     * Created by init, like the stubs below, and null until init runs.
     */
    private ManagedChannel channel;
    private RPCServiceGrpc.RPCServiceBlockingStub blockingStub;
    /**
     * The blocking stub with JustSimpleTokenClientInterceptor attached; invokeService goes through
     * this one.
     */
    private RPCServiceGrpc.RPCServiceBlockingStub interceptorStub;
    private String host;
    private int port;
    /**
     * serverTrust adds a trust store and an authority override, and clientTrust adds the client
     * key pair; setting either one switches the channel to TLS.
     */
    private boolean serverTrust;
    private boolean clientTrust;
	/**
	 * CBOR codec used both to encode requests and to decode responses.
	 */
	private ObjectMapper cborMapper = new ObjectMapper(new CBORFactory());
	private KeyPairProvider keyPairProvider;
	/**
	 * Streaming stub used only by registerClient.
	 */
	private RPCStreamServiceGrpc.RPCStreamServiceStub asyncStub;

    /**
     * Connects to localhost with both trust flags off, so init builds a plaintext channel.
     */
    public GrpcClient(int port, KeyPairProvider keyPairProvider) {
        this("localhost", port, keyPairProvider);
    }
    
    public GrpcClient(int port, boolean serverTrust, boolean clientTrust, KeyPairProvider keyPairProvider) {
        this ("localhost", port, serverTrust, clientTrust, keyPairProvider);
    }

    /**
     * Both trust flags are off here, so init builds a plaintext channel.
     */
    public GrpcClient(String host, int port, KeyPairProvider keyPairProvider) {
        this(host, port, false, false, keyPairProvider);
    }

    /**
     * Only stores settings; nothing connects until init is called.
     */
    public GrpcClient(String host, int port, boolean serverTrust, boolean clientTrust, KeyPairProvider keyPairProvider) {
        this.host = host;
        this.port = port;
        this.serverTrust = serverTrust;
        this.clientTrust = clientTrust;
        this.keyPairProvider = keyPairProvider;
    }

    /**
     * If either flag is set, a client SSL context is built from the key pair provider. Otherwise
     * usePlaintext is applied, which replaces the TLS negotiation type set just before it.
     */
    private ManagedChannel getChannel(String host, int port, boolean serverTrust, boolean clientTrust) {
        NettyChannelBuilder builder = NettyChannelBuilder.forAddress(host, port)
                .keepAliveTime(1001, TimeUnit.DAYS);
        builder = builder.negotiationType(NegotiationType.TLS);
        if (serverTrust || clientTrust) {
            SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
            handleServerTrust(serverTrust, builder, sslContextBuilder);
            handleClientTrust(clientTrust, sslContextBuilder);
            try {
                // A failure to build the SSL context surfaces as an unchecked exception thrown
                // from init.
                builder = builder.sslContext(sslContextBuilder.build());
            } catch (SSLException e) {
                throw new RuntimeException(e);
            }
        } else {
            builder = builder.usePlaintext();
        }
        return builder.build();
    }

    
	/**
	 * Presents the client private key and certificate chain to the server, which gives mutual TLS.
	 */
	private void handleClientTrust(boolean clientTrust, SslContextBuilder sslContextBuilder) {
        if (clientTrust) {
            try {
                sslContextBuilder.keyManager(keyPairProvider.getClientPrivateKey(), keyPairProvider.getClientTrustedCert());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
	}

	/**
	 * Trusts the certificates from getClientTrustedCert and checks the server certificate against
	 * getServerAuthority instead of the host name used to connect.
	 */
	private void handleServerTrust(boolean serverTrust, NettyChannelBuilder builder, SslContextBuilder sslContextBuilder) {
		if (serverTrust) {
            try {
					X509Certificate[] clientTrustedCaCerts = keyPairProvider.getClientTrustedCert();
					builder.overrideAuthority(keyPairProvider.getServerAuthority());
					sslContextBuilder.trustManager(clientTrustedCaCerts);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
		}
	}

	/**
	 * Must run once before any invoke or registerClient call, because it is the only place the
	 * channel and stubs are assigned.
	 */
	public void init() {
		channel = getChannel(host, port, serverTrust, clientTrust);
        blockingStub = RPCServiceGrpc.newBlockingStub(channel);
	    ClientInterceptor interceptor = new JustSimpleTokenClientInterceptor();
        interceptorStub = blockingStub.withInterceptors(interceptor);
        asyncStub = RPCStreamServiceGrpc.newStub(channel);
    }
	
	/**
	 * Returns after at most about five seconds; the result of awaitTermination is not checked, so
	 * returning does not show that the channel has terminated.
	 */
	public void shutdown() throws InterruptedException {
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }

    /**
     * A decoding failure becomes a StatusRuntimeException whose status, via Status.fromThrowable,
     * is UNKNOWN unless the cause chain already carries a status.
     */
    private <R> R handleResponse(MsInteraction.ServerResponse response, Class<R> serviceResponseClass) {
    	byte[] cborBytes = response.getResponse().toByteArray();
		try {
			return cborMapper.readValue(cborBytes, serviceResponseClass);
		} catch (IOException e) {
			throw new StatusRuntimeException(Status.fromThrowable(e));
		}
    }

    /**
     * requestId is set only when it is non-null, because generated protobuf setters reject null.
     */
    private <T> MsInteraction.ServerRequest getServerRequest(T request, String requestedService, ServiceContext serviceContext)
    		throws JsonProcessingException {
        MsInteraction.RequestContext.Builder contextBuilder = MsInteraction.RequestContext.newBuilder()
                .setRequestedService(requestedService);
        if (serviceContext.getRequestId() != null) {
            contextBuilder.setRequestId(serviceContext.getRequestId());
        }
        MsInteraction.RequestContext context = contextBuilder.build();
        ByteString cborRequest = createCBORRequest(request);
        return MsInteraction.ServerRequest.newBuilder()
                .setContext(context)
                .setRequest(cborRequest)
                .build();
	}

	/**
	 * Logs encoding failures and rethrows them, so each caller decides how to map them.
	 */
	private <T> ByteString createCBORRequest(T request) throws JsonProcessingException {
		try {
			byte[] cborData = cborMapper.writeValueAsBytes(request);
			return ByteString.copyFrom(cborData);
		} catch (JsonProcessingException e) {
			logger.log(Level.SEVERE, "Failed to create CBOR for request", e);
			throw e;
		}
	}

	/**
	 * Backs invokeService. The token from context is bound under JF_TOKEN_CTX_KEY only while run
	 * executes, so the blocking call made inside run sees it.
	 */
	private <T, R> R invokeServiceClientInterceptor(T request, String requestedService, ServiceContext context,
			Class<R> serviceResponseClass) {
		logger.fine("Will try to send request with request id " + context.getRequestId() +" ...");

		MsInteraction.ServerRequest serverRequest;
		try {
			serverRequest = getServerRequest(request, requestedService, context);
		} catch (JsonProcessingException e) {
			// A request that cannot be encoded is reported as INVALID_ARGUMENT, a code the sync
			// handler rethrows instead of retrying.
			throw new StatusRuntimeException(Status.INVALID_ARGUMENT);
		}
		// A one-element array lets the lambda hand the response out, since a lambda cannot assign
		// a local variable.
		MsInteraction.ServerResponse[] response = new MsInteraction.ServerResponse[1];
		Context.current()
				.withValue(Configuration.JF_TOKEN_CTX_KEY,
						context.getAuthToken()).run(() -> {
					try {
                		logger.fine("Invoking stub with interceptors ...");
						response[0] = interceptorStub.invokeService(serverRequest);
					} catch (StatusRuntimeException e) {
						logger.log(Level.SEVERE, "RPC failed: " + e.getStatus(), e);
						throw e;
					}
				});
		// A StatusRuntimeException thrown inside run propagates out of run, so this line is
		// reached only after a successful call.
		return handleResponse(response[0], serviceResponseClass);
	}

	/**
	 * Alternative path in which the token travels in the JF_TOKEN_MD_KEY header on the plain stub.
	 * Encoding failures propagate here as IOException rather than INVALID_ARGUMENT.
	 */
	public <T, R> R invokeServiceCallCredentials(T request, String requestedService, ServiceContext context, Class<R> serviceResponseClass) throws IOException {
		MsInteraction.ServerRequest serverRequest = getServerRequest(request, requestedService, context);
		MsInteraction.ServerResponse response;
		try {
    		CallCredentials credentials = new JustSimpleTokenCallCredentials(context.getAuthToken());
			logger.fine("Invoking stub with credentials ...");
			response = blockingStub
					.withCallCredentials(credentials)
					.invokeService(serverRequest);
		} catch (StatusRuntimeException e) {
			logger.log(Level.SEVERE, "RPC failed: " + e.getStatus(), e);
			throw e;
		}
		return handleResponse(response, serviceResponseClass);
	}
    
    @Override
	public <T, R> R invokeService(final String requestId, String service, final T request, final Class<R> respCls) {
		ServiceContext context = new ServiceContext();
		context.setRequestId(requestId);
		return invokeServiceClientInterceptor(request, service, context, respCls);
	}

	@Override
	public String getClientName() {
		return "GRPC";
	}

	@Override
	public List<String> registerClient(String token) {
		final AtomicBoolean finished = new AtomicBoolean();
		final AtomicBoolean failed = new AtomicBoolean();
		// Shared with the observer callbacks and kept across re-registrations, so messages
		// received before a stream failed stay in the result.
		final List<String> ids = new ArrayList<>();
		StreamObserver<MsInvalidate.InvalidationMessage> responsesBucket = 
				new StreamObserver<MsInvalidate.InvalidationMessage>() {
		        @Override
		        public void onNext(MsInvalidate.InvalidationMessage value) {
		            logger.info("Recieved message: " + value.getRecordId());
		            ids.add(value.getRecordType() + ":" + value.getRecordId());
		        }
		        @Override
		        public void onError(Throwable t) {
		            // Registered again by the waiting loop below, after its pause.
		            failed.set(true);
		        }
		        @Override
		        public void onCompleted() {
		            finished.set(true);
		        }
		};
		registerClient(token, responsesBucket);
		// Polled once a second, so the method returns up to a second after completion, and there
		// is no limit on how many times a failed stream is reopened.
		while (!finished.get()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting the wait as CANCELLED.
                Thread.currentThread().interrupt();
                throw new StatusRuntimeException(Status.CANCELLED.withCause(e));
            }			
            // getAndSet clears the flag, so each reported error opens exactly one new stream.
            if (failed.getAndSet(false)) {
                registerClient(token, responsesBucket);
            }
		}
		return ids;
	}
	
    /**
     * Returns at once; results arrive through the observer. The token is sent in the request's
     * record type field.
     */
    private void registerClient(String token, StreamObserver<MsInvalidate.InvalidationMessage> responsesBucket) {
        MsInvalidate.InvalidationRequest request = MsInvalidate.InvalidationRequest.newBuilder()
                .setRecordType(token)
                .build();
        asyncStub.invalidationService(request, responsesBucket);
	}


}
