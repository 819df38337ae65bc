package com.bridalio.messaging.server.transport;

/**
 * Used for sending arbitrary data to the client.
 *
 *
 */
public interface ClientHandle {
    /**
     * Sends frames to the client as a single message.
     *
     * @param frames an array of strings that will be sent as the message
     */
    void sendMessage(String... frames);
}
