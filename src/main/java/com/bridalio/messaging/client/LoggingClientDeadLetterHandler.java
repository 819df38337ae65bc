/*
 * Default dead-letter handling: writes each unmatched frame list to the log at warn level and does
 * nothing else with it.
 */
package com.bridalio.messaging.client;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingClientDeadLetterHandler implements ClientDeadLetterHandler {
    private static Logger logger = LoggerFactory.getLogger(LoggingClientDeadLetterHandler.class);

    @Override
    public void handleDeadLetter(List<String> frames) {
        logger.warn("Dead-letter: {}", frames);
    }
}
