/*
 * Starts the demo server's service behind a schema naming its three person classes, asks it
 * through a client built with the same schema, and checks two things. Integer progress notices
 * reach the handler in order before the reply is read, and the describe address answers
 * differently for each subclass sent.
 */
package com.bridalio.messaging;

import static org.junit.Assert.assertEquals;

import com.bridalio.messaging.client.MessagingClient;
import com.bridalio.messaging.client.MessagingClientBuilder;
import com.bridalio.messaging.client.NoticeHandler;
import com.bridalio.messaging.demo.Server;
import com.bridalio.messaging.messagebody.MappingSchemaBuilder;
import com.bridalio.messaging.server.MessagingServerBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The demo server's service, asked as the demo client asks it (jobs 2 and 3).
 */
public class DemoTest extends MessagingTestSupport {

    /**
     * Server and client each call this, so both sides map the same three names to the same
     * classes.
     */
    private static MappingSchemaBuilder demoSchema() {
        return MessagingServerBuilder.newSchema()
                .register("Child1", Server.Child1.class)
                .register("Child2", Server.Child2.class)
                .register("GrandChild", Server.GrandChild.class);
    }

    @Test
    public void demoClientGetsProgressNoticesBeforeTheReplyAndDescribeTellsChildrenApart() throws Exception {
        String address = newAddress();
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(new Server.Service()).withSchema(demoSchema()));
        // The 30-second request timeout is longer than the 20-second wait below, so that wait, not
        // the client timeout, decides a slow run.
        MessagingClient client = connect(MessagingClientBuilder.newMessagingClient().withRequestTimeout(30).withSchema(demoSchema()), address);

        // Copy-on-write list because the notice handler may add from a thread other than the test
        // thread.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        Object reply = client.sendRequest(client.requestFor(Object.class, "terminal-installation")
                .handleNotices(Integer.class, new NoticeHandler<Integer>() {
                    @Override
                    public void handleNotice(Integer notice) {
                        progress.add(notice);
                    }
                })).get(20, TimeUnit.SECONDS);

        // Five notices stepping by 20 up to 100 are already recorded when get returns.
        assertEquals(Arrays.asList(20, 40, 60, 80, 100), progress);
        assertEquals("{aaa=10.0}", String.valueOf(reply));

        // Each subclass carries different fields, so each description proves the parameter was
        // rebuilt as the class that was sent.
        assertEquals("A child1 with name: [Ann] and age: [7]", describe(client, new Server.Child1("Ann", 7)));
        assertEquals("A child2 with name: [Cy] and is married: [true]", describe(client, new Server.Child2("Cy", true)));
        assertEquals("A grandchild with name: [Bob] and [3] toys", describe(client, new Server.GrandChild("Bob", 9, 3)));
    }

    /**
     * Package-visible so MessagingJobsTest reuses it under its own schema setups; it waits at most
     * five seconds for the reply.
     */
    static String describe(MessagingClient client, Server.AbstractParent person) throws Exception {
        return client.sendRequest(client.requestFor(String.class, "describe").withParam("person", person)).get(5, TimeUnit.SECONDS);
    }
}
