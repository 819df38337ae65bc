package com.bridalio.messaging.client;

/**
 * Produces a ticket string on each call; the implementations here either count up or draw random
 * UUIDs.
 */
public interface TicketGenerator {

    String getNextTicket();
}
