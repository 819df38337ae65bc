package com.bridalio.messaging.server.transport;

/**
 * Used by messaging Server for inbound/outbound communication.
 * It sends inbound messages and client handles to listener, so the messages can be processed and
 * client handle can be used for sending back response or notices.
 *
 */
public interface ServerTransport {

    /**
     * Sets listener that will be notified when an inbound message from a client has been received.
     *
     * @param inboundMessageListener {@link com.bridalio.messaging.server.transport.InboundMessageListener}
     *                               that handles the message
     */
    void setInboundMessageListener(InboundMessageListener inboundMessageListener);

    /**
     * Starts listening for connections from clients and processing of their messages.
     */
    void startTransport();

    /**
     * Stops listening for connections from clients and processing of their messages.
     */
    void stopTransport();
}
