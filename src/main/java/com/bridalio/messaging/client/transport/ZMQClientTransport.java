/*
 * Client transport over a ZeroMQ DEALER socket connected to each configured address.
 * startTransport must run first: it builds the context, socket and poller, then hands InfiniteLoop
 * a task that polls for up to 100 ms and reads at most one multi-frame message, passing it to the
 * tracer and then the listener. sendMessage and that task share the socket under one fair lock, so
 * sends and poll rounds take turns instead of racing. stopTransport stops the loop first and then
 * closes the context.
 */
package com.bridalio.messaging.client.transport;

import com.bridalio.messaging.util.Encoding;
import com.bridalio.messaging.util.InfiniteLoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class ZMQClientTransport implements ClientTransport {
	private static Logger logger = LoggerFactory.getLogger(ZMQClientTransport.class);

	private ZContext context;
	private ZMQ.Socket dealer;
	private ZMQ.Poller poller;
	/**
	 * Fair ordering lets a waiting sender get the lock between poll rounds, since the inbound task
	 * holds it for up to 100 ms each time.
	 */
	private ReentrantLock socketLock = new ReentrantLock(true);
	private String[] addresses;

	private InfiniteLoop inboundMessageProcessingLoop;
	private InboundMessageListener inboundMessageListener;
	private ClientMessageTracer clientMessageTracer = new LoggingClientMessageTracer();

	public ZMQClientTransport(String... addresses) {
		this.addresses = addresses;
	}

	@Override
	public void setInboundMessageListener(InboundMessageListener inboundMessageListener) {
		this.inboundMessageListener = inboundMessageListener;
	}

	@Override
	public void startTransport() {
		// The socket and poller must exist before the inbound task starts, because the task polls
		// them.
		createZMQTransport();
		startInboundMessageProcessing();
	}

	@Override
	public void sendMessage(String... message) {
		// Tracing runs before the lock is taken, so a slow tracer does not hold up the inbound
		// task.
		clientMessageTracer.traceOutboundMessage(Arrays.asList(message));

		socketLock.lock();
		try {
			byte[][] frames = Encoding.toUTF8Bytes(message);

			// Every frame except the last goes out with sendMore, so ZeroMQ delivers them as one
			// message; three frames give sendMore, sendMore, send. A message with no frames sends
			// nothing.
			for (int i = 0; i < frames.length; i++) {
				if (i < frames.length - 1) {
					dealer.sendMore(frames[i]);
				} else {
					dealer.send(frames[i]);
				}
			}
		} finally {
			socketLock.unlock();
		}
	}

	@Override
	public void stopTransport() {
		logger.debug("Stopping the infinite loop processing inbound messages");
		// The loop is stopped before the context closes, so the task does not poll a socket that
		// is being closed.
		inboundMessageProcessingLoop.stop();

		logger.debug("Closing ZeroMQ sockets and context. Any unsent messages will be dropped!");
		// Closing the ZContext also closes the dealer socket that was created from it.
		context.close();
	}

	@Override
	public String toString() {
		return "ZMQClientTransport{" +
				"addresses='" + Arrays.asList(addresses) + '\'' +
				'}';
	}

	public void setClientMessageTracer(ClientMessageTracer clientMessageTracer) {
		this.clientMessageTracer = clientMessageTracer;
	}

	private void createZMQTransport() {
		logger.debug("Creating ZeroMQ context and sockets");

		context = new ZContext();
		dealer = context.createSocket(ZMQ.DEALER);
		// The poller is sized for one socket. The dealer is registered at index 0, which
		// processInboundMessages checks.
		poller = new ZMQ.Poller(1);

		for (String address : addresses) {
			dealer.connect(address);
		}

		poller.register(dealer, ZMQ.Poller.POLLIN);
	}

	private void startInboundMessageProcessing() {
		logger.debug("Starting an infinite loop for processing inbound messages");
		inboundMessageProcessingLoop = InfiniteLoop.startInfiniteLoop(new ProcessInboundMessage(), "inbound-message-processing-loop");
	}

	/**
	 * Blocks for at most 100 ms until the dealer is readable. The caller holds socketLock the
	 * whole time.
	 */
	private void waitForInboundMessages() {
		// TIMEOUT is in milliseconds
		poller.poll(100);
	}

	private void processInboundMessages() {
		// Index 0 is the dealer, the only registered socket. When the poll timed out, nothing is
		// read.
		if (poller.pollin(0)) {

			List<String> frames = new ArrayList<>();

			// Reads until hasReceiveMore is false, so the list holds exactly one whole multi-frame
			// message.
			do {
				frames.add(Encoding.fromUTF8Bytes(dealer.recv()));
			} while (dealer.hasReceiveMore());

			clientMessageTracer.traceInboundMessage(frames);

			// Runs on the loop thread with socketLock still held, so sends from other threads wait
			// until the listener returns. If no listener was set, this throws, and run logs it and
			// drops the message.
			inboundMessageListener.handleInboundMessage(frames);
		}
	}

	/**
	 * Task handed to InfiniteLoop: one poll-and-read round under socketLock.
	 */
	private class ProcessInboundMessage implements Runnable {
		@Override
		public void run() {
			socketLock.lock();

			try {
				waitForInboundMessages();
				processInboundMessages();
			} catch (Exception e) {
				// Exceptions are logged rather than rethrown, and the finally still releases the
				// lock, so senders are not left blocked after a failed round.
				logger.error("Caught unhandled exception", e);
			} finally {
				socketLock.unlock();
			}
		}
	}
}
