/*
 * Abstraction that supplies a message handler for a given topic name.
 */
package com.bridalio.messaging.api;

public interface HandlerFactory {
    MessageHandler createHandler(String topic);
}
