package com.bridalio.messaging.server.transport;

import java.util.List;

/**
 * Traces all inbound and outbound messages.
 *
 *
 */
public interface ServerMessageTracer {
    /**
     * Called for tracing an inbound message.
     *
     * @param frames          frames of the inbound message
     * @param clientIdentity identity of the client who sent thee inbound message
     */
    void traceInboundMessage(List<String> frames, byte[] clientIdentity);

    /**
     * Called for tracing an outbound message.
     *
     * @param frames          frames of the outbound message
     * @param clientIdentity identity of the client to whom the message will be sent
     */
    void traceOutboundMessage(List<String> frames, byte[] clientIdentity);
}
