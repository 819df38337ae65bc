/*
 * Client facade that sends requests, fire-and-forget deliveries and guaranteed deliveries over a
 * transport, and receives every inbound frame list back through itself as the transport's
 * listener. Each outbound message gets a fresh ticket from the ticket generator; requests go
 * through the request handler, which also classifies inbound frames as reply, notice or error.
 * Frames matching none of these go to the dead-letter handler, which logs by default. start wires
 * and starts the parts, and stop shuts them down in reverse order.
 */
package com.bridalio.messaging.client;

import com.bridalio.messaging.client.transport.ClientTransport;
import com.bridalio.messaging.client.transport.InboundMessageListener;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.util.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingClient implements InboundMessageListener {
    private static Logger logger = LoggerFactory.getLogger(MessagingClient.class);

    private final ClientTransport clientTransport;
    private final TicketGenerator ticketGenerator;
    private final RequestHandler requestHandler;
    private final MessageBodyWriter messageBodyWriter;

    /**
     * Defaults to the logging handler; the builder replaces it only when one was configured.
     */
    private ClientDeadLetterHandler deadLetterHandler = new LoggingClientDeadLetterHandler();

    public MessagingClient(ClientTransport clientTransport,
                           TicketGenerator ticketGenerator,
                           RequestHandler requestHandler,
                           MessageBodyWriter messageBodyWriter) {
        this.clientTransport = clientTransport;
        this.ticketGenerator = ticketGenerator;
        this.requestHandler = requestHandler;
        this.messageBodyWriter = messageBodyWriter;
    }

    /**
     * The listener is registered before the transport starts, so frames received once the
     * transport runs reach handleInboundMessage; the request handler starts last.
     */
    public void start() {
        logger.info("Starting messaging client using transport [{}]", clientTransport);
        clientTransport.setInboundMessageListener(this);
        clientTransport.startTransport();
        requestHandler.start();
    }

    @Override
    public void handleInboundMessage(List<String> frames) {
        if (requestHandler.isReply(frames)) {
            requestHandler.processReply(frames);
        } else if (requestHandler.isNotice(frames)) {
            requestHandler.processNotice(frames);
        } else if (requestHandler.isError(frames)) {
            requestHandler.processError(frames);
        } else {
            handleDeadLetter(frames);
        }
    }

    /**
     * The Class overloads wrap the type in a TypeToken, while the TypeToken overloads let callers
     * ask for generic result types.
     */
    public <T> RequestHelper<T> requestFor(Class<T> expectedType) {
        return requestHandler.requestFor(TypeToken.of(expectedType));
    }

    public <T> RequestHelper<T> requestFor(Class<T> expectedType, String address) {
        return requestHandler.requestFor(TypeToken.of(expectedType), address);
    }

    public <T> RequestHelper<T> requestFor(TypeToken<T> expectedType) {
        return requestHandler.requestFor(expectedType);
    }

    public <T> RequestHelper<T> requestFor(TypeToken<T> expectedType, String address) {
        return requestHandler.requestFor(expectedType, address);
    }

    /**
     * A new ticket is drawn on every call, so sending the same builder twice produces two
     * different tickets.
     */
    public <T> Future<T> sendRequest(String address,
                                     TypeToken<T> returnType,
                                     Map<String, Object> parameters,
                                     NoticeHandler<String> noticeHandler) {
        return requestHandler.sendRequest(ticketGenerator.getNextTicket(), address, returnType, parameters, noticeHandler);
    }

    public <T> Future<T> sendRequest(RequestHelper<T> builder) {
        return sendRequest(builder.getAddress(), builder.getExpectedType(), builder.getParameters(),
                builder.getNoticeHandler());
    }

    /**
     * Sends with the plain delivery label and creates no reply future; only the ticket is logged,
     * not the payload.
     */
    public void deliver(String address, Map<String, Object> delivery) {
        String ticket = ticketGenerator.getNextTicket();
        logger.debug("[{}]: Sending delivery", ticket);
        clientTransport.sendMessage("DELIVER.v1", ticket, address, messageBodyWriter.write(delivery));
    }

    /**
     * Identical to deliver except for the message label handed to the transport.
     */
    public void deliverGuaranteed(String address, Map<String, Object> delivery) {
        String ticket = ticketGenerator.getNextTicket();
        logger.debug("[{}]: Sending guaranteed delivery", ticket);
        clientTransport.sendMessage("MUST DELIVER.v1", ticket, address, messageBodyWriter.write(delivery));
    }

    /**
     * Reverse of start: the request handler stops before the transport does.
     */
    public void stop() {
        requestHandler.stop();
        logger.info("Stopping messaging client transport [{}]", clientTransport);
        clientTransport.stopTransport();
    }

    public void setDeadLetterHandler(ClientDeadLetterHandler deadLetterHandler) {
        this.deadLetterHandler = deadLetterHandler;
    }

    private void handleDeadLetter(List<String> frames) {
        deadLetterHandler.handleDeadLetter(frames);
    }
}
