/*
 * Writes each inbound and outbound message to the trace log, with the client identity hex-encoded
 * and the frame list, marking the direction with --> or <--.
 */
package com.bridalio.messaging.server.transport;

import com.bridalio.messaging.util.Hex;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs all inbound and outbound messages.
 *
 *
 */
public class LoggingServerMessageTracer implements ServerMessageTracer {
    private static Logger logger = LoggerFactory.getLogger(LoggingServerMessageTracer.class);

    @Override
    public void traceInboundMessage(List<String> frames, byte[] clientIdentity) {
        // Checking the level first means the identity is hex-encoded only when trace output is
        // enabled.
        if (logger.isTraceEnabled()) {
            logger.trace("--> ({}) {}", Hex.encodeHex(clientIdentity), frames);
        }
    }

    @Override
    public void traceOutboundMessage(List<String> frames, byte[] clientIdentity) {
        if (logger.isTraceEnabled()) {
            logger.trace("<-- ({}) {}", Hex.encodeHex(clientIdentity), frames);
        }
    }
}
