/*
 * Runs a ZeroMQ server. A ROUTER socket bound to the given address receives requests, and a
 * background loop thread polls it together with an in-process PULL socket. Each inbound message is
 * decoded and handed, with a ZMQClientHandle, to the listener on the loop thread. Handles send
 * replies through per-thread PUSH sockets into the PULL socket, and the loop forwards them out
 * through the ROUTER, so only the loop thread touches the ROUTER. The listener must be set before
 * startTransport, and stopTransport needs a prior start.
 */
package com.bridalio.messaging.server.transport;

import com.bridalio.messaging.util.Encoding;
import com.bridalio.messaging.util.InfiniteLoop;
import com.bridalio.messaging.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * ZeroMQ implementation of {@link com.bridalio.messaging.server.transport.ServerTransport}.
 *
 *
 */
public class ZMQServerTransport implements ServerTransport {
    private static final String BACKEND_ADDRESS = "inproc://backend.ipc";
    private static Logger logger = LoggerFactory.getLogger(ZMQServerTransport.class);
    private ZContext context;
    private ZMQ.Socket frontend;
    private ZMQ.Socket backend;
    private ZMQ.Poller poller;
    private String address;
    private InfiniteLoop inboundMessageProcessingLoop;
    private InboundMessageListener inboundMessageListener;
    /**
     * The tracer in place when a message arrives is the one its handle uses for the reply.
     */
    private ServerMessageTracer serverMessageTracer = new LoggingServerMessageTracer();

    public ZMQServerTransport(String address, ZContext context) {
        Preconditions.checkArgument(address != null, "'address' cannot be null");
        Preconditions.checkArgument(context != null, "'context' cannot be null");

        this.context = context;
        this.address = address;
    }

    /**
     * Creates a ZMQServerTransport with given address and default context.
     * @param address address of the ZMQServerTransport
     *
     * @return new ZMQServerTransport for given address
     */
    public static ZMQServerTransport createTransport(String address) {
        Preconditions.checkArgument(address != null, "'address' cannot be null");

        return new ZMQServerTransport(address, new ZContext());
    }

    @Override
    public void setInboundMessageListener(InboundMessageListener inboundMessageListener) {
        this.inboundMessageListener = inboundMessageListener;
    }

    @Override
    public void startTransport() {
        createZMQTransport();
        startInboundMessageProcessing();
    }

    @Override
    public void stopTransport() {
        // The loop is stopped and joined first, so no poll or send is running while the context
        // closes the sockets.
        logger.debug("Stopping the infinite loop processing inbound messages");
        inboundMessageProcessingLoop.stop();
        logger.debug("Closing ZeroMQ sockets and context. Any unsent messages will be dropped!");
        context.close();
    }

    @Override
    public String toString() {
        return "ZMQServerTransport{" +
                "address='" + address + '\'' +
                '}';
    }

    /**
     * Sets the {@link com.bridalio.messaging.server.transport.ServerMessageTracer} of the transport.
     * @param serverMessageTracer the {@link com.bridalio.messaging.server.transport.ServerMessageTracer}
     */
    public void setServerMessageTracer(ServerMessageTracer serverMessageTracer) {
        this.serverMessageTracer = serverMessageTracer;
    }

    /**
     * The registration order fixes the poller indexes used later: 0 is the frontend ROUTER and 1
     * is the backend PULL. The backend is bound before any handle exists to connect to it.
     */
    private void createZMQTransport() {
        logger.debug("Creating ZeroMQ context and sockets");
        frontend = context.createSocket(ZMQ.ROUTER);
        backend = context.createSocket(ZMQ.PULL);
        poller = new ZMQ.Poller(2);
        poller.register(frontend, ZMQ.Poller.POLLIN);
        poller.register(backend, ZMQ.Poller.POLLIN);
        backend.bind(BACKEND_ADDRESS);
        frontend.bind(address);
    }

    private void startInboundMessageProcessing() {
        logger.debug("Starting an infinite loop for processing inbound messages");
        inboundMessageProcessingLoop = InfiniteLoop.startInfiniteLoop(new ProcessInboundMessage(), "inbound-message-processing-loop");
    }

    private void waitForInboundOrOutboundMessages() {
        // Waits at most 10 milliseconds, so an idle loop returns often and notices the off switch
        // set by stopTransport.
        poller.poll(10);
    }

    private void processInboundMessages() {
        if (poller.pollin(0)) {
            // The ROUTER prefixes each message with the sender's identity frame. The identity is
            // kept as raw bytes for addressing replies, and the following parts are decoded as
            // UTF-8 until no more parts follow.
            byte[] identity = frontend.recv();
            List<String> frames = new ArrayList<>();
            do {
                frames.add(Encoding.fromUTF8Bytes(frontend.recv()));
            } while (frontend.hasReceiveMore());
            serverMessageTracer.traceInboundMessage(frames, identity);
            // The listener runs on the loop thread, so a slow handler delays other clients and the
            // forwarding of queued replies.
            inboundMessageListener.handleInboundMessage(frames, new ZMQClientHandle(identity, context, serverMessageTracer));
        }
    }

    private void processOutboundMessages() {
        if (poller.pollin(1)) {
            sendBackendMessageToFrontend();
        }
    }

    /**
     * Gathers every part of one backend message before sending. The first part is the client
     * identity written by ZMQClientHandle, and the ROUTER routes on it. With three parts, two go
     * out with sendMore and the last with send, which ends the message.
     */
    private void sendBackendMessageToFrontend() {
        List<byte[]> frames = new ArrayList<>();
        do {
            frames.add(backend.recv());
        } while (backend.hasReceiveMore());
        for(int i = 0; i < frames.size(); ++i) {
            if (i < frames.size() - 1) {
                frontend.sendMore(frames.get(i));
            } else {
                frontend.send(frames.get(i));
            }
        }
    }

    private class ProcessInboundMessage implements Runnable {
        @Override
        public void run() {
            // Exceptions are logged and swallowed so that one failing message does not end the
            // loop thread.
            try {
                waitForInboundOrOutboundMessages();
                processInboundMessages();
                processOutboundMessages();
            } catch (Exception e) {
                logger.error("Caught unhandled exception", e);
            }
        }
    }

    /**
     * Holds one PUSH socket per sending thread and transport context, because a ZeroMQ socket must
     * not be shared across threads and each context has its own backend.
     */
    private static class SocketHolder {

        private static final ThreadLocal<Map<ZContext, ZMQ.Socket>> outboundSocket = ThreadLocal.withInitial(HashMap::new);

        public static ZMQ.Socket get(ZContext context) {
            return outboundSocket.get().get(context);
        }

        public static void set(ZContext context, ZMQ.Socket socket) {
            outboundSocket.get().put(context, socket);
        }

        public static boolean isInitialized(ZContext context) {
            return get(context) != null;
        }
    }

    private static class ZMQClientHandle implements ClientHandle {
        private final byte[] clientIdentity;
        private final ZContext context;
        private final ServerMessageTracer serverMessageTracer;

        private ZMQClientHandle(byte[] clientIdentity, ZContext context, ServerMessageTracer serverMessageTracer) {
            this.clientIdentity = clientIdentity;
            this.context = context;
            this.serverMessageTracer = serverMessageTracer;
        }

        @Override
        public void sendMessage(String... frames) {
            serverMessageTracer.traceOutboundMessage(Arrays.asList(frames), clientIdentity);
            // The identity frame goes first so the loop's ROUTER can deliver the message to this
            // client.
            ZMQ.Socket socket = getInitializedSocket();
            socket.sendMore(clientIdentity);
            byte[][] utf8Bytes = Encoding.toUTF8Bytes(frames);
            for(int i = 0; i < utf8Bytes.length; ++i) {
                if (i < utf8Bytes.length - 1) {
                    socket.sendMore(utf8Bytes[i]);
                } else {
                    socket.send(utf8Bytes[i]);
                }
            }
        }

        private ZMQ.Socket getInitializedSocket() {
            // The socket is created on a thread's first send through this context and then reused
            // by any handle of the same context sending from that thread.
            if (!SocketHolder.isInitialized(context)) {
                ZMQ.Socket socket = context.createSocket(ZMQ.PUSH);
                socket.connect(BACKEND_ADDRESS);
                SocketHolder.set(context, socket);
            }
            return SocketHolder.get(context);
        }
    }
}
