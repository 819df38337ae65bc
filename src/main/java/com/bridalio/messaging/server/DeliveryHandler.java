/*
 * Executes deliveries: it recognises a four-frame DELIVER.v1 or MUST DELIVER.v1 message, looks up
 * the delivery handler for the address, parses the body and invokes the method. A missing handler
 * is only logged, never reported to the client.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.messagebody.MessageBodyParser;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.server.transport.ClientHandle;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process delivery and MUST DELIVER messages.
 */
public class DeliveryHandler extends AbstractInboundMessageHandler {

    private static Logger logger = LoggerFactory.getLogger(DeliveryHandler.class);

    public DeliveryHandler(ServiceMethodResolver serviceMethodResolver, MessageBodyParser messageBodyParser, MessageBodyWriter messageBodyWriter) {
        super(serviceMethodResolver, messageBodyParser, messageBodyWriter);
    }

    /**
     * Frames are verb, ticket, address and body; only exactly four frames count.
     */
    public boolean isDelivery(List<String> frames) {
        return frames.size() == 4 && "DELIVER.v1".equals(frames.get(0));
    }

    public void handleDelivery(String ticket, String address, String delivery) {
        DeliveryHandlerServiceMethod deliveryHandler = serviceMethodResolver.resolveDeliveryHandler(address);
        if (deliveryHandler == null) {
            handleNoHandlerFound(ticket, address);
        } else {
            logger.debug("[{}]: Invoking service method [{}]", ticket, deliveryHandler);
            // The body is parsed only once a handler is found, so a body sent to an unknown
            // address is never parsed.
            deliveryHandler.invoke(new DefaultInboundMessage(ticket, address, messageBodyParser.parse(delivery)));
        }
    }

    public boolean isGuaranteedDelivery(List<String> frames) {
        return frames.size() == 4 && "MUST DELIVER.v1".equals(frames.get(0));
    }

    public void handleGuaranteedDelivery(String ticket, String address, String delivery, ClientHandle clientHandle) {
        // The acknowledgement goes out before the handler runs, so the client gets DELIVERY
        // RECEIVED.v1 even when no handler exists or the invocation throws.
        clientHandle.sendMessage("DELIVERY RECEIVED.v1", ticket);
        handleDelivery(ticket, address, delivery);
    }

}
