/*
 * Returns a fresh random type-4 UUID string on each call, so separate generators are unlikely to
 * collide.
 */
package com.bridalio.messaging.client;

import java.util.UUID;

public class UUIDTicketGenerator implements TicketGenerator {
    @Override
    public String getNextTicket() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return "UUIDTicketGenerator";
    }
}
