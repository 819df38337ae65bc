/*
 * Sends requests over a client transport and matches incoming reply, notice and error frames to
 * them by ticket. sendRequest registers each request in runningRequests and then sends it, and
 * each process method looks the frame's ticket up there, assuming the frame passed the matching is
 * check. A background retry loop, created by start, resends requests that got no answer within
 * timeoutMilis and cancels them once maxRetryCount resends are used up. start must run before
 * stop, since stop uses the loop that start creates.
 */
package com.bridalio.messaging.client;

import com.bridalio.messaging.client.transport.ClientTransport;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.util.InfiniteLoop;
import com.bridalio.messaging.util.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler {

    private static Logger logger = LoggerFactory.getLogger(RequestHandler.class);

    private final MessageBodyWriter messageBodyWriter;

    private final InboundMessageHandlerFactory messageHandlerFactory;

    private final ClientTransport clientTransport;

    /**
     * Requests still waiting for a reply, keyed by ticket; only the first of reply, error or
     * timeout removes an entry and completes its future, and the retry loop removes one that its
     * caller cancelled.
     */
    private final ConcurrentMap<String, Request> runningRequests = new ConcurrentHashMap<>();

    /**
     * Holds requests in the order of their latest send. Each request is in it at most once,
     * because only send offers it and send runs again only after the retry loop has taken it off.
     */
    private final BlockingQueue<Request> retryQueue = new LinkedBlockingQueue<>();

    private final ExecutorService executorService;

    /**
     * Milliseconds to wait after a send before the retry loop resends or times out the request.
     */
    private final int timeoutMilis;

    /**
     * Number of resends allowed before the request is cancelled; with 0 the first timeout cancels
     * it.
     */
    private final int maxRetryCount;

    private InfiniteLoop retryLoop;

    public RequestHandler(MessageBodyWriter messageBodyWriter, InboundMessageHandlerFactory messageHandlerFactory, ClientTransport clientTransport,
                          ExecutorService executorService, int timeoutMilis, int maxRetryCount) {
        this.messageBodyWriter = messageBodyWriter;
        this.messageHandlerFactory = messageHandlerFactory;
        this.clientTransport = clientTransport;
        this.executorService = executorService;
        this.timeoutMilis = timeoutMilis;
        this.maxRetryCount = maxRetryCount;
    }

    public void start() {
        logger.debug("Starting an infinite loop for processing retries");
        retryLoop = InfiniteLoop.startInfiniteLoop(new RequestRetry(timeoutMilis, maxRetryCount), "request-retry-loop");
    }

    public void stop() {
        logger.debug("Stopping the infinite loop processing retries");
        retryLoop.stop();
        logger.info("Stopping executor service (max wait time: 30s)");
        executorService.shutdownNow();
    }

    /**
     * Serializes the parameters with the body writer, registers the request and sends it. The
     * returned future completes on a reply, fails on an error, or is cancelled on the final
     * timeout. A ticket that is already running has its entry replaced.
     */
    public <T> Future<T> sendRequest(String ticket, String address, TypeToken<T> returnType, Map<String, Object> parameters, NoticeHandler<String> noticeHandler) {
        ReplyFuture<T> reply = messageHandlerFactory.newReplyFuture(ticket, returnType);
        Request request = new Request(ticket, address, messageBodyWriter.write(parameters), reply, noticeHandler);
        // The request is put into runningRequests before it is sent, so an early reply finds it.
        runningRequests.put(ticket, request);
        request.send();

        return reply;
    }

    /**
     * A reply frame is exactly type, ticket and body, and processReply reads frames 1 and 2 on
     * that assumption.
     */
    public boolean isReply(List<String> frames) {
        return frames.size() == 3 && "REPLY.v1".equals(frames.get(0));
    }

    public void processReply(List<String> frames) {
        logger.debug("[{}]: Processing reply", frames.get(1));
        String ticket = frames.get(1);
        String reply = frames.get(2);

        // An unknown ticket, such as one already answered or timed out, is ignored.
        Request request = runningRequests.get(ticket);
        if (request != null) {
            request.succeed(reply);
        }
    }

    public boolean isNotice(List<String> frames) {
        return frames.size() == 3 && "NOTICE.v1".equals(frames.get(0));
    }

    public void processNotice(List<String> frames) {
        logger.debug("[{}]: Processing notice", frames.get(1));
        String ticket = frames.get(1);
        String notice = frames.get(2);

        Request request = runningRequests.get(ticket);
        if (request != null) {
            request.notify(notice);
        }
    }

    /**
     * Errors carry one extra frame: type, ticket, error code and message.
     */
    public boolean isError(List<String> frames) {
        return frames.size() == 4 && "ERROR.v1".equals(frames.get(0));
    }

    public void processError(List<String> frames) {
        logger.debug("[{}]: Processing error", frames.get(1));
        String ticket = frames.get(1);
        String errorCode = frames.get(2);
        String error = frames.get(3);

        Request request = runningRequests.get(ticket);
        if (request != null) {
            request.fail(error, errorCode);
        }
    }

    public <T> RequestHelper<T> requestFor(TypeToken<T> expectedType) {
        return new RequestHelper<>(messageHandlerFactory, expectedType);
    }

    public <T> RequestHelper<T> requestFor(TypeToken<T> expectedType, String address) {
        return new RequestHelper<>(messageHandlerFactory, address, expectedType);
    }

    /**
     * One outgoing request with its future. The first send runs on the caller thread, and every
     * later send and retryCount change runs on the retry loop thread.
     */
    private class Request {
        private final String ticket;
        private final String address;
        private final String requestBody;
        private final ReplyFuture<?> replyFuture;
        private final NoticeHandler<String> noticeHandler;

        private long sentAt;
        private int retryCount;

        private Request(String ticket, String address, String requestBody, ReplyFuture<?> replyFuture, NoticeHandler<String> noticeHandler) {
            this.ticket = ticket;
            this.address = address;
            this.requestBody = requestBody;
            this.replyFuture = replyFuture;
            this.noticeHandler = noticeHandler;
        }

        private void notify(final String notice) {
            logger.debug("[{}]: Received notice", ticket);
            if (noticeHandler != null) {
                // Notice handlers run on the thread reading frames, so each notice is handled
                // before the reply that follows it completes the future.
                errorHandling(new Runnable() {
                    @Override
                    public void run() {
                        noticeHandler.handleNotice(notice);
                    }
                }, ticket).run();
            }
        }

        private void succeed(String reply) {
            // remove(ticket, this) succeeds for only one of succeed, fail and timeout, so the
            // future is completed once even when frames race the retry loop.
            if (runningRequests.remove(ticket, this)) {
                logger.debug("[{}]: Received reply", ticket);
                replyFuture.set(reply);
            }
        }

        private void fail(String error, String errorCode) {
            if (runningRequests.remove(ticket, this)) {
                logger.debug("[{}]: Received error", ticket);
                replyFuture.fail(error, errorCode);
            }
        }

        private void send() {
            logger.debug("[{}]: Sending request to address [{}] with body [{}]", ticket, address, requestBody);
            clientTransport.sendMessage("REQUEST.v1", ticket, address, requestBody);
            // Stamped after the transport call and before re-queueing, so the timeout period
            // counts from the actual send.
            sentAt = System.currentTimeMillis();
            retryQueue.offer(this);
        }

        private void retry() {
            // Checks the ticket key only; a request completed in the meantime is dropped here and
            // not resent.
            if (runningRequests.containsKey(ticket)) {
                logger.debug("[{}]: Retrying request", ticket);
                send();
                retryCount++;
            }
        }

        private void timeout() {
            if (runningRequests.remove(ticket, this)) {
                logger.debug("[{}]: Timing out request", ticket);
                // Cancelling is how the caller sees a timeout; the entry is already gone, so a
                // late reply is ignored.
                replyFuture.cancel(true);
            }
        }

        /**
         * Given now minus timeoutMilis, this is true when the last send is older than one timeout.
         */
        private boolean sentBefore(long instant) {
            return sentAt < instant;
        }

        private boolean isDone() {
            return replyFuture.isDone();
        }
    }

    /**
     * Catches exceptions from a handler so they are logged with the ticket.
     */
    private Runnable errorHandling(final Runnable runnable, final String ticket) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch(Exception e) {
                    logger.error("[" + ticket + "]: Inbound message processing failure not handled by handler", e);
                }
            }
        };
    }

    private class RequestRetry implements Runnable {
        private final int timeoutMilis;

        private final int maxRetryCount;

        private RequestRetry(int timeoutMilis, int maxRetryCount) {
            this.timeoutMilis = timeoutMilis;
            this.maxRetryCount = maxRetryCount;
        }

        @Override
        public void run() {
            try {
                // Stops at the first entry still within its timeout, relying on the queue holding
                // requests in about send order. take() does not block, because the queue was just
                // seen non-empty and only this loop removes entries.
                while (!retryQueue.isEmpty() && retryQueue.peek().sentBefore(timeout())) {
                    Request request = retryQueue.take();
                    // Completed requests are dropped from the queue here, and cancelled ones from
                    // runningRequests too.
                    if (!request.isDone()) {
                        // The retryCount is counted after sending, so with maxRetryCount 2 a
                        // request goes out at t, about t+timeout and t+2·timeout, and is cancelled
                        // near t+3·timeout.
                        if (request.retryCount >= maxRetryCount) {
                            request.timeout();
                        } else {
                            request.retry();
                        }
                    } else {
                        runningRequests.remove(request.ticket, request);
                    }
                }
                // Pauses between passes once no queued request is due.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends this pass after logging.
                logger.warn("Thread " + Thread.currentThread().getName() + "interrupted", e);
            }
        }

        /**
         * Gives the cut-off instant: with timeoutMilis 5000 and a current time of 20000 it is
         * 15000, so a request sent at 14900 is due.
         */
        private long timeout() {
            return System.currentTimeMillis() - timeoutMilis;
        }
    }
}
