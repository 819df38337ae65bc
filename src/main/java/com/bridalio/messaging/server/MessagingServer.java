/*
 * Receives every frame list from the transport and classifies it as a request, delivery,
 * guaranteed delivery, heartbeat or dead letter. It hands all but heartbeats to the executor, so
 * the transport's calling thread is not held by service code. Each scheduled task is wrapped so
 * that an uncaught exception is logged under the message's ticket. The server must be started to
 * register itself as the transport's listener; stop drains the executor first, then stops the
 * transport.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.server.transport.ClientHandle;
import com.bridalio.messaging.server.transport.InboundMessageListener;
import com.bridalio.messaging.server.transport.ServerTransport;
import com.bridalio.messaging.util.Preconditions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingServer implements InboundMessageListener {

    private static Logger logger = LoggerFactory.getLogger(MessagingServer.class);

    private ServerTransport serverTransport;

    private ExecutorService executorService;

    private RequestHandler requestHandler;

    private DeliveryHandler deliveryHandler;

    /**
     * Replaceable through the setter; the task reads the field when it runs, not when it is
     * scheduled.
     */
    private ServerDeadLetterHandler deadLetterHandler = new LoggingServerDeadLetterHandler();

    public MessagingServer(final ServerTransport serverTransport, final ExecutorService executorService, final RequestHandler requestHandler,
                            final DeliveryHandler deliveryHandler) {

        Preconditions.checkArgument(serverTransport != null, "'serverTransport' cannot be null");
        Preconditions.checkArgument(executorService != null, "'executorService' cannot be null");
        Preconditions.checkArgument(requestHandler != null, "'requestHandler' cannot be null");
        Preconditions.checkArgument(deliveryHandler != null, "'deliveryHandler' cannot be null");

        this.serverTransport = serverTransport;
        this.executorService = executorService;
        this.requestHandler = requestHandler;
        this.deliveryHandler = deliveryHandler;
    }

    @Override
    public void handleInboundMessage(final List<String> frames, final ClientHandle clientHandle) {
        // Checks run in this order and the first match wins; frames matching none are dead
        // letters.
        if (requestHandler.isRequest(frames)) {
            handleRequest(frames, clientHandle);
        } else if (deliveryHandler.isDelivery(frames)) {
            handleDelivery(frames);
        } else if (deliveryHandler.isGuaranteedDelivery(frames)) {
            handleGuaranteedDelivery(frames, clientHandle);
        } else if (isHeartbeat(frames)) {
            // Heartbeats are answered inline with PONG.v1 on the calling thread, so a busy
            // executor does not delay them.
            handleHeartbeat(clientHandle);
        } else {
            handleDeadLetter(frames);
        }
    }

    public void start() {
        logger.info("Starting messaging server using transport [{}]", serverTransport);
        // The listener is set before the transport starts, so the transport has it from the first
        // message on.
        serverTransport.setInboundMessageListener(this);
        serverTransport.startTransport();
    }

    public void stop() {
        logger.info("Stopping executor service (wait at most 1 minute)");
        executorService.shutdown();
        try {
            // The result of the wait is ignored: after a minute the transport is stopped even if
            // tasks are still running. An interrupt instead throws a MessagingException and skips
            // stopping the transport.
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new MessagingException("Inbound messages not processed", e);
        }
        logger.info("Stopping messaging server transport [{}]", serverTransport);
        serverTransport.stopTransport();
    }

    private void handleRequest(final List<String> frames, final ClientHandle clientHandle) {
        logger.debug("[{}]: Scheduling request for execution", frames.get(1));
        scheduleForExecution(new Runnable() {
            @Override
            public void run() {
                // Frames are read when the task runs, from the same list the transport passed in,
                // so the ticket at frame 1 also labels any failure log.
                requestHandler.handleRequest(frames.get(1), frames.get(2), frames.get(3), clientHandle);
            }
        }, frames.get(1));
    }

    private void handleDelivery(final List<String> frames) {
        logger.debug("[{}]: Scheduling delivery for execution", frames.get(1));
        scheduleForExecution(new Runnable() {
            @Override
            public void run() {
                deliveryHandler.handleDelivery(frames.get(1), frames.get(2), frames.get(3));
            }
        }, frames.get(1));
    }

    private void handleGuaranteedDelivery(final List<String> frames, final ClientHandle clientHandle) {
        logger.debug("[{}]: Scheduling guaranteed delivery for execution", frames.get(1));
        scheduleForExecution(new Runnable() {
            @Override
            public void run() {
                deliveryHandler.handleGuaranteedDelivery(frames.get(1), frames.get(2), frames.get(3), clientHandle);
            }
        }, frames.get(1));
    }

    private boolean isHeartbeat(List<String> frames) {
        return frames.size() == 1 && "PING.v1".equals(frames.get(0));
    }

    private void handleHeartbeat(ClientHandle clientHandle) {
        logger.debug("Sending back a PONG");
        clientHandle.sendMessage("PONG.v1");
    }

    private void handleDeadLetter(final List<String> frames) {
        logger.debug("Scheduling dead letter handling for execution");
        scheduleForExecution(new Runnable() {
            @Override
            public void run() {
                deadLetterHandler.handleDeadLetter(frames);
            }
        }, "unknown");
    }

    private void scheduleForExecution(final Runnable runnable, final String ticket) {
        try {
            // Rejection, for example after stop has shut the executor down, is only logged, so the
            // message is dropped and the transport thread never sees the exception.
            executorService.submit(errorHandling(runnable, ticket));
        } catch (RejectedExecutionException e) {
            logger.error("[" + ticket + "]: Execution rejected", e);
        }
    }

    /**
     * A task given to submit would keep its exception in the ignored Future, so this wrapper logs
     * any Exception itself; Errors still pass through.
     */
    private Runnable errorHandling(final Runnable runnable, final String ticket) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    logger.error("[" + ticket + "]: Inbound message processing failure not handled by handler", e);
                }
            }
        };
    }

    public void setDeadLetterHandler(ServerDeadLetterHandler deadLetterHandler) {
        this.deadLetterHandler = deadLetterHandler;
    }

}
