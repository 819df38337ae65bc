/*
 * Hooks for observing each frame list a client sends or receives.
 */
package com.bridalio.messaging.client.transport;

import java.util.List;

public interface ClientMessageTracer {
	void traceInboundMessage(List<String> frames);

	void traceOutboundMessage(List<String> frames);
}
