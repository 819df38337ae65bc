/*
 * Demo client that connects to a local server on port 5556 and sends a terminal-installation
 * request. It logs each Integer notice as a progress percentage, then logs the final result. Its
 * schema registers the same three Server classes under the same names as the Server demo. The
 * client is stopped in finally even when the request fails.
 */
package com.bridalio.messaging.demo;

import com.bridalio.messaging.client.MessagingClient;
import com.bridalio.messaging.client.MessagingClientBuilder;
import com.bridalio.messaging.client.NoticeHandler;
import com.bridalio.messaging.client.RequestHelper;
import com.bridalio.messaging.server.MessagingServerBuilder;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {
	private static Logger logger = LoggerFactory.getLogger(Client.class);

	public static void main(String[] args) throws ExecutionException, InterruptedException {
		MessagingClient client = MessagingClientBuilder.newMessagingClient()
				.connectTo("tcp://127.0.0.1:5556")
				.withRequestTimeout(30)
				.withSchema(
						MessagingServerBuilder.newSchema()
								.register("Child1", Server.Child1.class)
								.register("Child2", Server.Child2.class)
								.register("GrandChild", Server.GrandChild.class)
				)
				.build();
		try {
			// Integer notices go to this handler. Server.installTerminal sends 20, 40, 60, 80 and
			// 100.
			RequestHelper<Object> request = client.requestFor(Object.class, "terminal-installation")
					.handleNotices(Integer.class, new NoticeHandler<Integer>() {
						@Override
						public void handleNotice(Integer progress) {
							logger.info("progress: {}%", progress);
						}
					});

			// get blocks until the outcome is known. Its ExecutionException or
			// InterruptedException propagates out of main.
			logger.info(String.valueOf(client.sendRequest(request).get()));
		} finally {
			// Runs on success and on failure, so the client is always released.
			client.stop();
		}
	}
}
