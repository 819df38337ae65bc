/*
 * Adapts a typed notice handler to raw string notices: each notice string is parsed into a body,
 * its 'notice' parameter is converted to the expected type, and the converted value is passed to
 * the delegate.
 */
package com.bridalio.messaging.client;

import com.bridalio.messaging.messagebody.MessageBodyParser;
import com.bridalio.messaging.messagebody.ParameterParser;

public class DeserializingNoticeHandler<T> implements NoticeHandler<String> {
    private final Class<T> expectedType;
    private final NoticeHandler<T> delegate;
    private final MessageBodyParser messageBodyParser;
    private final ParameterParser parameterParser;

    public DeserializingNoticeHandler(Class<T> expectedType, NoticeHandler<T> delegate,
            MessageBodyParser messageBodyParser, ParameterParser parameterParser) {
        this.expectedType = expectedType;
        this.delegate = delegate;
        this.messageBodyParser = messageBodyParser;
        this.parameterParser = parameterParser;
    }

    @Override
    public void handleNotice(String notice) {
        // Parsing runs on every call; if the body parser or parameter parser throws, the delegate
        // is not called.
        T parsedNotice = (T) parameterParser.parseParameter(messageBodyParser.parse(notice), "notice", expectedType);
        delegate.handleNotice(parsedNotice);
    }
}
