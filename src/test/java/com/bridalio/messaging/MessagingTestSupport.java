/*
 * Gives each test free loopback addresses and records every server, client and raw-socket context
 * it creates. After each test, stopAll stops the clients first, then the servers, and finally
 * closes the contexts. Objects made directly, without these helpers, are not recorded and must be
 * stopped by the test.
 */
package com.bridalio.messaging;

import com.bridalio.messaging.client.MessagingClient;
import com.bridalio.messaging.client.MessagingClientBuilder;
import com.bridalio.messaging.server.MessagingServer;
import com.bridalio.messaging.server.MessagingServerBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Starts servers, clients and raw ZeroMQ sockets on free loopback ports and stops them after each test.
 */
public abstract class MessagingTestSupport {
    private final List<MessagingClient> clients = new ArrayList<>();
    private final List<MessagingServer> servers = new ArrayList<>();
    private final List<ZContext> contexts = new ArrayList<>();

    protected static String newAddress() throws IOException {
        // Port 0 asks the system for a free port; the socket closes before returning, so the port
        // is only likely to still be free when ZeroMQ binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "tcp://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected MessagingServer start(MessagingServerBuilder builder) {
        MessagingServer server = builder.build();
        // Recorded before start, so a server whose start fails is still stopped after the test.
        servers.add(server);
        server.start();
        return server;
    }

    protected MessagingClient connect(MessagingClientBuilder builder, String address) {
        MessagingClient client = builder.connectTo(address).build();
        clients.add(client);
        return client;
    }

    protected ZMQ.Socket rawSocket(int type) {
        // Each raw socket gets its own context; closing that context in stopAll also closes the
        // socket.
        ZContext context = new ZContext();
        contexts.add(context);
        ZMQ.Socket socket = context.createSocket(type);
        // A five-second receive timeout makes a missing frame return null instead of blocking the
        // test forever.
        socket.setReceiveTimeOut(5000);
        return socket;
    }

    @After
    public void stopAll() {
        for (MessagingClient client : clients) {
            client.stop();
        }
        for (MessagingServer server : servers) {
            server.stop();
        }
        for (ZContext context : contexts) {
            context.close();
        }
    }
}
