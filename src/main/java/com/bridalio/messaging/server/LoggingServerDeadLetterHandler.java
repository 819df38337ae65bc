/*
 * Default dead-letter handler: logs each unrecognised frame list at warn level.
 */
package com.bridalio.messaging.server;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingServerDeadLetterHandler implements ServerDeadLetterHandler {

    /**
     * Named after the interface, so its output is configured under that logger name.
     */
    private static Logger logger = LoggerFactory.getLogger(ServerDeadLetterHandler.class);

    @Override
    public void handleDeadLetter(List<String> frames) {
        logger.warn("Dead-letter: {}", frames);
    }

}
