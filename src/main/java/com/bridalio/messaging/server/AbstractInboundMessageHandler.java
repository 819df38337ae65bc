/*
 * Shared base for the server's inbound handlers. It holds the resolver that maps an address to a
 * service method, the body parser and writer, and a replaceable exception translator, and it
 * provides the error paths. A missing handler is either only logged or also answered with a
 * WRONG_ADDRESS error. A failed invocation is logged, translated, and answered with the translated
 * code and text.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.messagebody.MessageBodyParser;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.server.transport.ClientHandle;
import com.bridalio.messaging.util.Preconditions;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInboundMessageHandler {

    private static Logger logger = LoggerFactory.getLogger(AbstractInboundMessageHandler.class);

    protected final ServiceMethodResolver serviceMethodResolver;

    protected final MessageBodyParser messageBodyParser;

    protected final MessageBodyWriter messageBodyWriter;

    /**
     * Defaults to mapping every exception to SERVER_ERROR; it is read at each failure, so a
     * translator set through the setter applies to later failures.
     */
    protected ExceptionTranslator exceptionTranslator = new DefaultExceptionTranslator();

    protected AbstractInboundMessageHandler(ServiceMethodResolver serviceMethodResolver, MessageBodyParser messageBodyParser, MessageBodyWriter messageBodyWriter) {
        Preconditions.checkArgument(serviceMethodResolver != null, "'serviceMethodResolver' cannot be null");
        Preconditions.checkArgument(messageBodyParser != null, "'messageBodyParser' cannot be null");
        Preconditions.checkArgument(messageBodyWriter != null, "'messageBodyWriter' cannot be null");
        this.serviceMethodResolver = serviceMethodResolver;
        this.messageBodyParser = messageBodyParser;
        this.messageBodyWriter = messageBodyWriter;
    }

    protected void handleNoHandlerFound(String ticket, String address) {
        logger.error("[{}]: No handler found for address [{}]", ticket, address);
    }

    /**
     * Logs, then replies with the frames ERROR.v1, the ticket, WRONG_ADDRESS and a body holding
     * one error entry; for address foo the entry reads address [foo] not found.
     */
    protected void handleNoHandlerFound(String ticket, String address, ClientHandle clientHandle) {
        handleNoHandlerFound(ticket, address);
        clientHandle.sendMessage("ERROR.v1", ticket, "WRONG_ADDRESS", messageBodyWriter.write(Collections.singletonMap("error", "address [" + address + "] not found")));
    }

    /**
     * The full exception goes only to the log; the client gets just the translator's code and
     * text, with the text wrapped in a one-entry error map.
     */
    protected void handleInvocationException(String ticket, Exception e, ClientHandle clientHandle) {
        logger.error("[" + ticket + "]: Exception during handler invocation", e);
        ExceptionTranslator.ErrorMessage errorMessage = exceptionTranslator.translate(e);
        clientHandle.sendMessage("ERROR.v1", ticket, errorMessage.getErrorCode(), messageBodyWriter.write(Collections.singletonMap("error", errorMessage.getErrorMessage())));
    }

    public void setExceptionTranslator(ExceptionTranslator exceptionTranslator) {
        this.exceptionTranslator = exceptionTranslator;
    }

}
