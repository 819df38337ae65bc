package com.bridalio.messaging.server;

import java.util.List;

/**
 * Provides a method to handle incoming messages for which the server
 * does not have a handler method.
 */
public interface ServerDeadLetterHandler {

    /**
     * Method called when an incoming message does not have a handler method.
     *
     * @param frames message frames - first is the type of message
     */
    void handleDeadLetter(List<String> frames);
}
