/*
 * Client connection contract: register a listener, start, send multi-frame messages, stop.
 */
package com.bridalio.messaging.client.transport;

public interface ClientTransport {
	void setInboundMessageListener(InboundMessageListener inboundMessageListener);

	void startTransport();

	void sendMessage(String... frames);

	void stopTransport();
}
