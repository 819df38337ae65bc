/*
 * Read-only view of one received message: its ticket, address, client handle and parsed body.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.messagebody.MessageBody;
import com.bridalio.messaging.server.transport.ClientHandle;

/**
 * Used by server-side handlers.
 */
public interface InboundMessage {

    String getTicket();

    String getAddress();

    ClientHandle getClientHandle();

    MessageBody getBody();

}
