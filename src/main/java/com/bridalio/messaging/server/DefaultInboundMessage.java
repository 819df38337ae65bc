/*
 * Immutable holder for one inbound message's ticket, address, parsed body and client handle, built
 * by the handlers and passed to the invoked service method.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.messagebody.MessageBody;
import com.bridalio.messaging.server.transport.ClientHandle;

public class DefaultInboundMessage implements InboundMessage {

    private final String ticket;

    private final String address;

    private final MessageBody body;

    private final ClientHandle clientHandle;

    public DefaultInboundMessage(String ticket, String address, MessageBody body, ClientHandle clientHandle) {
        this.ticket = ticket;
        this.address = address;
        this.body = body;
        this.clientHandle = clientHandle;
    }

    /**
     * Leaves the client handle null; DeliveryHandler uses this form, so delivery handlers,
     * including guaranteed ones, get no handle to reply through.
     */
    public DefaultInboundMessage(String ticket, String address, MessageBody body) {
        this(ticket, address, body, null);
    }

    @Override
    public String getTicket() {
        return ticket;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public MessageBody getBody() {
        return body;
    }

    @Override
    public ClientHandle getClientHandle() {
        return clientHandle;
    }

}
