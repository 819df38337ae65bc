/*
 * Tracer that logs frame lists at trace level, marking inbound frames with "-->" and outbound
 * frames with "<--".
 */
package com.bridalio.messaging.client.transport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingClientMessageTracer implements ClientMessageTracer {
	private static Logger logger = LoggerFactory.getLogger(LoggingClientMessageTracer.class);

	@Override
	public void traceInboundMessage(List<String> frames) {
		// Checking the level first skips the logging call entirely when trace output is off.
		if (logger.isTraceEnabled()) {
			logger.trace("--> {}", frames);
		}
	}

	@Override
	public void traceOutboundMessage(List<String> frames) {
		if (logger.isTraceEnabled()) {
			logger.trace("<-- {}", frames);
		}
	}
}
