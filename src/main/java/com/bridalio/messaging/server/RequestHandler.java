package com.bridalio.messaging.server;

import com.bridalio.messaging.messagebody.MessageBodyParser;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.server.transport.ClientHandle;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages delivery of the data sent by the client down to implementing handler method and sending back the reply.
 * <p>
 * Recognises requests for which it provides a handler method and replies to them.
 * <p>
 * In protocol terms, it defines "REQUEST.v1" format for incoming messages.
 */
public class RequestHandler extends AbstractInboundMessageHandler {

    private static Logger logger = LoggerFactory.getLogger(RequestHandler.class);

    public RequestHandler(ServiceMethodResolver serviceMethodResolver, MessageBodyParser messageBodyParser, MessageBodyWriter messageBodyWriter) {
        super(serviceMethodResolver, messageBodyParser, messageBodyWriter);
    }

    /**
     * Only messages of exactly four frames whose first frame is "REQUEST.v1" count as requests;
     * anything else is left for other handlers.
     */
    public boolean isRequest(List<String> frames) {
        return frames.size() == 4
                && "REQUEST.v1".equals(frames.get(0));
    }

    public void handleRequest(String ticket, String address, String request, ClientHandle clientHandle) {
        logger.debug("[{}]: Handling request by handler address [{}]", ticket, address);

        RequestHandlerServiceMethod requestHandler = serviceMethodResolver.resolveRequestHandler(address);

        logger.debug("[{}]: Resolved service method [{}]", ticket, requestHandler);
        // A null result from the resolver means no method for this address, answered through
        // handleNoHandlerFound instead of invoking anything.
        if (requestHandler == null) {
            handleNoHandlerFound(ticket, address, clientHandle);
        } else {
            logger.debug("[{}]: Invoking service method [{}]", ticket, requestHandler);

            try {
                // Parsing happens inside the try, so a malformed request body is reported through
                // handleInvocationException like a failure in the service method.
                Object reply = requestHandler.invoke(new DefaultInboundMessage(ticket, address, messageBodyParser.parse(request), clientHandle));
                logger.debug("[{}]: Returning reply [{}]", ticket, reply);

                // The return value is wrapped as {"reply": value}, so a null return still yields a
                // reply message.
                clientHandle.sendMessage("REPLY.v1", ticket, messageBodyWriter.write(Collections.singletonMap("reply", reply)));
            } catch (Exception e) {
                handleInvocationException(ticket, e, clientHandle);
            }
        }
    }
}
