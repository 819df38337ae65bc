/*
 * Callback receiving the raw frames of an inbound message that matched no category.
 */
package com.bridalio.messaging.client;

import java.util.List;

public interface ClientDeadLetterHandler {
    void handleDeadLetter(List<String> frames);
}
