package com.bridalio.messaging.server.transport;

import java.util.List;

/**
 * Callback for handling inbound messages and {@link com.bridalio.messaging.server.transport.ClientHandle}.
 *
 *
 */
public interface InboundMessageListener {
    /**
     * Handles an inbound message together with a
     * {@link com.bridalio.messaging.server.transport.ClientHandle}
     * thanks to which a client can be identified.
     *
     * @param frames frames of the inbound message
     * @param clientHandle a handle which allows sending a message back to the client
     */
    void handleInboundMessage(List<String> frames, ClientHandle clientHandle);
}
