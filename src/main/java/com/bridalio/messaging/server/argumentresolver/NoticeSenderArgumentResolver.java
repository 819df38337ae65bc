/*
 * Gives handler methods a NoticeSender tied to the current inbound message, so notices go back to
 * the same client under that message's ticket. The writer passed at construction serializes every
 * notice body.
 */
package com.bridalio.messaging.server.argumentresolver;

import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.server.InboundMessage;
import com.bridalio.messaging.server.NoticeSender;
import com.bridalio.messaging.util.Preconditions;

import java.util.Collections;

/**
 * Provides instances of {@link com.bridalio.messaging.server.NoticeSender} that is able to send notices
 * to clients.
 *
 *
 */
public class NoticeSenderArgumentResolver implements ArgumentResolver {
    private final MessageBodyWriter messageBodyWriter;

    public NoticeSenderArgumentResolver(MessageBodyWriter messageBodyWriter) {
        Preconditions.checkArgument(messageBodyWriter != null, "messageBodyWriter cannot be null");

        this.messageBodyWriter = messageBodyWriter;
    }

    @Override
    public Object resolveArgument(final InboundMessage inboundMessage) {
        // A new sender is made for each message and keeps that message's client and ticket. Its
        // frames are NOTICE.v1, then the ticket, then the written map whose single key is notice.
        return new NoticeSender() {
            @Override
            public void sendNotice(Object notice) {
                inboundMessage.getClientHandle().sendMessage(
                        "NOTICE.v1", inboundMessage.getTicket(),
                        messageBodyWriter.write(Collections.singletonMap("notice", notice)));
            }
        };
    }
}
