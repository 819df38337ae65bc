/*
 * Creates the per-request objects that turn inbound text back into Java values: reply futures and
 * deserializing notice handlers. Both share the one body parser and parameter parser given at
 * construction, so everything made by a single factory decodes with the same configuration.
 */
package com.bridalio.messaging.client;

import com.bridalio.messaging.messagebody.MessageBodyParser;
import com.bridalio.messaging.messagebody.ParameterParser;
import com.bridalio.messaging.util.Preconditions;
import com.bridalio.messaging.util.TypeToken;

public class InboundMessageHandlerFactory {
    private final MessageBodyParser messageBodyParser;
    private final ParameterParser parameterParser;

    public InboundMessageHandlerFactory(MessageBodyParser messageBodyParser, ParameterParser parameterParser) {
        this.messageBodyParser = messageBodyParser;
        this.parameterParser = parameterParser;
    }

    /**
     * Each call builds a fresh future bound to one ticket; a null ticket or type fails the
     * precondition check before anything is built.
     */
    public <T> ReplyFuture<T> newReplyFuture(String ticket, TypeToken<T> expectedType) {
        Preconditions.checkArgument(ticket != null, "ticket cannot be null");
        Preconditions.checkArgument(expectedType != null, "expectedType cannot be null");
        return new ReplyFuture<T>(ticket, expectedType, messageBodyParser, parameterParser);
    }

    /**
     * Wraps the delegate so it receives notices already converted to expectedType rather than raw
     * strings.
     */
    public <T> DeserializingNoticeHandler<T> newNoticeHandler(NoticeHandler<T> delegate, Class<T> expectedType) {
        Preconditions.checkArgument(delegate != null, "'delegate' cannot be null");
        Preconditions.checkArgument(expectedType != null, "'expectedType' cannot be null");
        return new DeserializingNoticeHandler<T>(expectedType, delegate, messageBodyParser, parameterParser);
    }
}
