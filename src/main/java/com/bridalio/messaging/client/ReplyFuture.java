/*
 * Future that completes a request with its reply or error text and converts the raw text to the
 * expected type on each read. Completion comes from set, fail or cancel, which are synchronized
 * and act only while the state is RUNNING, so a later call after completion changes nothing.
 * Readers block on the one-slot queue, then use a fair lock to cache and parse the raw result. A
 * failure stored by fail throws MessagingException when read instead of returning a value.
 */
package com.bridalio.messaging.client;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.messagebody.MessageBodyParser;
import com.bridalio.messaging.messagebody.ParameterParser;
import com.bridalio.messaging.util.ComputationResult;
import com.bridalio.messaging.util.TypeToken;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Future for a single reply. The first result offered into the one-slot queue wins; each reader
 * that takes it puts it back, and it is cached in 'reply' so that repeated get() calls reparse the
 * same raw result.
 */
public class ReplyFuture<T> implements Future<T> {
    /**
     * DONE and CANCELLED are both terminal; isDone reports true for either.
     */
    private enum State {
        RUNNING, DONE, CANCELLED
    }

    private final String ticket;
    private final TypeToken<T> expectedType;
    private final MessageBodyParser messageBodyParser;
    private final ParameterParser parameterParser;

    /**
     * With capacity 1, offer never blocks; it simply returns false if a result is already waiting.
     */
    private final BlockingQueue<ComputationResult<String>> replyHolder = new ArrayBlockingQueue<>(1);
    /**
     * compareAndSet on this reference keeps the first cached result even when two readers race to
     * store one.
     */
    private AtomicReference<ComputationResult<String>> reply = new AtomicReference<>();
    /**
     * Fair lock orders readers while they check the cache and parse, so they take turns in arrival
     * order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Volatile so isDone and isCancelled see state changes made inside the synchronized setters
     * without locking.
     */
    private volatile State state = State.RUNNING;

    public ReplyFuture(String ticket, TypeToken<T> expectedType,
                       MessageBodyParser messageBodyParser, ParameterParser parameterParser) {
        this.ticket = ticket;
        this.expectedType = expectedType;
        this.messageBodyParser = messageBodyParser;
        this.parameterParser = parameterParser;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (state == State.DONE || state == State.CANCELLED) {
            return false;
        }

        state = State.CANCELLED;
        replyHolder.offer(new ComputationResult.Failure(new CancellationException(
                "Timeout while waiting for response on ticket [" + ticket + "]")));
        return true;
    }

    @Override
    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return state == State.DONE || state == State.CANCELLED;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            lock.lock();
            if (reply.get() != null) {
                return parseReply(reply.get().get());
            }
        } finally {
            lock.unlock();
        }

        // Blocks until set, fail or cancel offers a result; the taker puts it back for any other
        // reader already waiting here.
        ComputationResult<String> rawReply = replyHolder.take();
        replyHolder.offer(rawReply);
        try {
            lock.lock();
            reply.compareAndSet(null, rawReply);
            return parseReply(reply.get().get());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        try {
            lock.lock();
            if (reply.get() != null) {
                return parseReply(reply.get().get());
            }
        } finally {
            lock.unlock();
        }

        ComputationResult<String> rawReply = replyHolder.poll(timeout, unit);
        if (rawReply == null) {
            throw new TimeoutException("Timeout while waiting for response on ticket [" + ticket + "]");
        }
        replyHolder.offer(rawReply);

        try {
            lock.lock();
            reply.compareAndSet(null, rawReply);
            return parseReply(reply.get().get());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the first of set, fail and cancel has any effect; later calls are silently ignored.
     */
    public synchronized void set(String reply) {
        if (state == State.RUNNING) {
            replyHolder.offer(new ComputationResult.Success(reply));
            state = State.DONE;
        }
    }

    /**
     * The error body is kept raw and only parsed when a reader reads the result.
     */
    public synchronized void fail(String error, final String errorCode) {
        if (state == State.RUNNING) {
            replyHolder.offer(failure(error, errorCode));
            state = State.DONE;
        }
    }

    @SuppressWarnings("unchecked")
    private T parseReply(String body) {
        return (T) parameterParser.parseParameter(messageBodyParser.parse(body), "reply",
                expectedType.getActualType());
    }

    private ComputationResult<String> failure(final String error, final String errorCode) {
        // Failure is lazy: the error is parsed and the message built only when get is called, e.g.
        // an error body whose 'error' parameter is "bad input", code E1 and ticket 7 give "bad
        // input (E1) [ticket=7]".
        return new ComputationResult<String>() {
            @Override
            public String get() {
                throw new MessagingException(parseError(error) + " (" + errorCode + ") [ticket=" + ticket
                        + "]");
            }

            @Override
            public boolean isFailure() {
                return true;
            }
        };
    }

    /**
     * Reads the 'error' parameter of the body as a String.
     */
    private String parseError(String body) {
        return (String) parameterParser.parseParameter(messageBodyParser.parse(body), "error", String.class);
    }

}
