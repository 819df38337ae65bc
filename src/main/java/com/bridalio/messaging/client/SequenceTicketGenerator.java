/*
 * Counts up a shared AtomicLong, so tickets from one instance are "1", "2", and so on, distinct
 * across threads.
 */
package com.bridalio.messaging.client;

import java.util.concurrent.atomic.AtomicLong;

public class SequenceTicketGenerator implements TicketGenerator {
    private final AtomicLong counter = new AtomicLong();

    @Override
    public String getNextTicket() {
        return String.valueOf(counter.incrementAndGet());
    }

    @Override
    public String toString() {
        return "SequenceTicketGenerator";
    }
}
