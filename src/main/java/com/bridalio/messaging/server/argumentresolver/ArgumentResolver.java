/*
 * Contract for producing one handler-method argument from an inbound message, invoked once per
 * message.
 */
package com.bridalio.messaging.server.argumentresolver;

import com.bridalio.messaging.server.InboundMessage;

/**
 * Resolves arguments of message handler methods from {@link com.bridalio.messaging.server.InboundMessage}.
 *
 *
 */
public interface ArgumentResolver {
    Object resolveArgument(InboundMessage inboundMessage);
}
