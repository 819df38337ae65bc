/*
 * Callback that receives each complete inbound message as its list of frames.
 */
package com.bridalio.messaging.client.transport;

import java.util.List;

public interface InboundMessageListener {
	void handleInboundMessage(List<String> inboundMessage);
}
