/*
 * Exercises each job of the messaging library end to end over loopback ZeroMQ. The jobs are
 * requests with typed parameters and replies, polymorphic parameters under three schema styles,
 * notices, error replies, plain and guaranteed deliveries, heartbeats, dead letters, retries with
 * cancellation, ticket matching, tracing, builder checks and thread shutdown. Most tests build a
 * server around the local Service (often with the demo service too) through the support class's
 * start and connect, so its after-test hook stops them. Some tests drive raw DEALER or ROUTER
 * sockets to play one side by hand and check exact frames. A few assemble transports or clients
 * directly and stop them themselves.
 */
package com.bridalio.messaging;

import static com.bridalio.messaging.client.RequestHelper.ParameterBuilder.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridalio.messaging.client.ClientDeadLetterHandler;
import com.bridalio.messaging.client.InboundMessageHandlerFactory;
import com.bridalio.messaging.client.MessagingClient;
import com.bridalio.messaging.client.MessagingClientBuilder;
import com.bridalio.messaging.client.NoticeHandler;
import com.bridalio.messaging.client.RequestHelper;
import com.bridalio.messaging.client.SequenceTicketGenerator;
import com.bridalio.messaging.client.TicketGenerator;
import com.bridalio.messaging.client.transport.ClientMessageTracer;
import com.bridalio.messaging.client.transport.ZMQClientTransport;
import com.bridalio.messaging.demo.Server;
import com.bridalio.messaging.messagebody.GsonMessageBodyParser;
import com.bridalio.messaging.messagebody.GsonMessageBodyWriter;
import com.bridalio.messaging.messagebody.GsonParameterParser;
import com.bridalio.messaging.server.ExceptionTranslator;
import com.bridalio.messaging.server.MessagingServer;
import com.bridalio.messaging.server.MessagingServerBuilder;
import com.bridalio.messaging.server.NoticeSender;
import com.bridalio.messaging.server.ServerDeadLetterHandler;
import com.bridalio.messaging.server.annotation.DeliveryHandler;
import com.bridalio.messaging.server.annotation.Param;
import com.bridalio.messaging.server.annotation.RequestHandler;
import com.bridalio.messaging.server.transport.ClientHandle;
import com.bridalio.messaging.server.transport.ServerMessageTracer;
import com.bridalio.messaging.server.transport.ZMQServerTransport;
import com.bridalio.messaging.util.TypeToken;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.zeromq.ZMQ;

/**
 * One test for each job of the library, through the real builders over loopback ZeroMQ.
 */
public class MessagingJobsTest extends MessagingTestSupport {

    /**
     * Handlers the tests address by name: echo, fail, count and kind reply to requests, while
     * store handles deliveries and only records into delivered.
     */
    public static class Service {
        /**
         * Blocking queue so a test can wait, up to a timeout, for a delivery that the server
         * handles on another thread.
         */
        final BlockingQueue<String> delivered = new LinkedBlockingQueue<>();

        /**
         * The address defaults to the method name; a request missing 'b' comes back as an
         * IllegalArgumentException server error, as errorRepliesNameTheMessageAndCode checks.
         */
        @RequestHandler
        public String echo(@Param(name = "a") String a, @Param(name = "b") int b) {
            return a + b;
        }

        /**
         * Explicit address 'fail'; the translator test reaches the message 'broken' two causes
         * down from the exception it is given.
         */
        @RequestHandler("fail")
        public String failing() {
            throw new IllegalStateException("broken");
        }

        @RequestHandler
        public String count(NoticeSender sender, @Param(name = "to") int to) {
            for (int i = 1; i <= to; i++) {
                sender.sendNotice(i);
            }
            return "counted";
        }

        /**
         * Reports the runtime subclass, so a reply of 'Dog Rex' proves the parameter arrived as
         * Dog and not as the abstract Pet.
         */
        @RequestHandler
        public String kind(@Param(name = "pet") Pet pet) {
            return pet.getClass().getSimpleName() + " " + pet.name;
        }

        /**
         * Returns void; a delivery handler that returns a value fails registration in
         * registrationFailsOnBrokenConventions.
         */
        @DeliveryHandler
        public void store(@Param(name = "value") String value, @Param(name = "times") int times) {
            delivered.add(value + "x" + times);
        }
    }

    /**
     * One instance shared by serveDefault and the tests that poll delivered, so they read from the
     * object the server actually calls.
     */
    private final Service service = new Service();

    /**
     * Serves the local service and the demo service on a fresh address; the demo service supplies
     * getValues for the typed-reply check.
     */
    private String serveDefault() throws Exception {
        String address = newAddress();
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(service, new Server.Service()));
        return address;
    }

    private static MessagingClientBuilder newClient() {
        return MessagingClientBuilder.newMessagingClient();
    }

    /**
     * Five-second bound so a lost reply fails the test instead of hanging it.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    private static Map<String, Object> delivery(String value, int times) {
        Map<String, Object> delivery = new HashMap<>();
        delivery.put("value", value);
        delivery.put("times", times);
        return delivery;
    }

    @Test
    public void requestReplyWithParametersAndTypedReplies() throws Exception {
        MessagingClient client = connect(newClient(), serveDefault());

        assertEquals("a1", await(client.sendRequest(client.requestFor(String.class, "echo").withParam("a", "a").withParam("b", 1))));
        assertEquals("b2", await(client.sendRequest(client.requestFor(String.class, "echo").withParams("a", "b", "b", 2))));
        RequestHelper.ParameterBuilder builder = params().param("a", "c").param("b", 3);
        RequestHelper<String> built = client.requestFor(String.class, "echo").with(builder);
        // Changing the builder after with(...) does not change the request: the reply is still c3,
        // not c9.
        builder.param("b", 9);
        assertEquals("c3", await(client.sendRequest(built)));
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("a", "d");
        parameters.put("b", 4);
        // Untyped overload: address, reply type, parameter map and a null fourth argument.
        assertEquals("d4", await(client.sendRequest("echo", TypeToken.of(String.class), parameters, null)));
        // An anonymous TypeToken subclass keeps the generic List<Integer> type, so the reply
        // compares equal to a list of integers.
        assertEquals(Arrays.asList(1, 2, 3), await(client.sendRequest(client.requestFor(new TypeToken<List<Integer>>() {}, "getValues"))));
    }

    @Test
    public void polymorphicParametersArriveAsTheSentSubclassUnderEachSchema() throws Exception {
        // The same map goes to both server and client, naming GrandChild 'G'.
        Map<String, Class> schemaMap = new HashMap<>();
        schemaMap.put("G", Server.GrandChild.class);
        String address = newAddress();
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(new Server.Service()).withSchemaMap(schemaMap));
        MessagingClient client = connect(newClient().withSchemaMap(schemaMap), address);
        assertEquals("A grandchild with name: [Bob] and [3] toys", DemoTest.describe(client, new Server.GrandChild("Bob", 9, 3)));

        address = newAddress();
        // Second style: schema names are full class names, with nothing registered on either side.
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(new Server.Service()).handleSchemaAsClassName());
        client = connect(newClient().handleSchemaAsClassName(), address);
        assertEquals("A child2 with name: [Cy] and is married: [true]", DemoTest.describe(client, new Server.Child2("Cy", true)));

        address = newAddress();
        // Third style: simple class names under a package prefix; Dog lives in
        // com.bridalio.messaging, so 'kind' can rebuild it.
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(service).handleSchemaAsClassSimpleName("com.bridalio.messaging"));
        client = connect(newClient().handleSchemaAsClassSimpleName("com.bridalio.messaging"), address);
        assertEquals("Dog Rex", await(client.sendRequest(client.requestFor(String.class, "kind").withParam("pet", new Dog("Rex", 2)))));
    }

    @Test
    public void everyNoticeReachesItsHandlerBeforeTheFutureCompletes() throws Exception {
        MessagingClient client = connect(newClient(), serveDefault());
        // Twenty rounds, each with a fresh list, so an ordering race between the last notices and
        // the reply has chances to show.
        for (int round = 0; round < 20; round++) {
            final List<Integer> notices = new CopyOnWriteArrayList<>();
            assertEquals("counted", await(client.sendRequest(client.requestFor(String.class, "count").withParam("to", 5)
                    .handleNotices(Integer.class, new NoticeHandler<Integer>() {
                        @Override
                        public void handleNotice(Integer notice) {
                            notices.add(notice);
                        }
                    }))));
            // All five notices are present, in order, by the time the future has completed.
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), notices);
        }

        final List<Integer> early = new CopyOnWriteArrayList<>();
        // One helper reused for three sends; each with... returns a helper that still carries this
        // handler, so early gathers the notices from all three.
        RequestHelper<String> handled = client.requestFor(String.class, "count").handleNotices(Integer.class, early::add);
        await(client.sendRequest(handled.withParam("to", 1)));
        // An extra 'unused' parameter that count does not declare is accepted.
        await(client.sendRequest(handled.withParams("to", 2, "unused", 0)));
        await(client.sendRequest(handled.with(params().param("to", 1))));
        // The sends ask for counts of 1, 2 and 1, so the notices are 1, then 1 and 2, then 1.
        assertEquals(Arrays.asList(1, 1, 2, 1), early);
    }

    @Test
    public void errorRepliesNameTheMessageAndCode() throws Exception {
        MessagingClient client = connect(newClient(), serveDefault());
        // 'nowhere' matches no handler, so the code is WRONG_ADDRESS.
        MessagingException wrongAddress = assertThrows(MessagingException.class,
                () -> await(client.sendRequest(client.requestFor(String.class, "nowhere"))));
        assertTrue(wrongAddress.getMessage(), wrongAddress.getMessage().startsWith("address [nowhere] not found (WRONG_ADDRESS)"));
        MessagingException serverError = assertThrows(MessagingException.class,
                () -> await(client.sendRequest(client.requestFor(String.class, "fail"))));
        // An exception thrown inside the handler becomes SERVER_ERROR with an 'invocation failed'
        // message.
        assertTrue(serverError.getMessage(), serverError.getMessage().contains("invocation failed (SERVER_ERROR)"));
        MessagingException withoutMessage = assertThrows(MessagingException.class,
                () -> await(client.sendRequest(client.requestFor(String.class, "echo").withParam("a", "a"))));
        // With no message to show, the error text starts with the exception's class name.
        assertTrue(withoutMessage.getMessage(), withoutMessage.getMessage().startsWith("java.lang.IllegalArgumentException (SERVER_ERROR)"));

        String address = newAddress();
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(service).withExceptionTranslator(new ExceptionTranslator() {
            @Override
            public ErrorMessage translate(Exception e) {
                // Replaces the default error: code BROKEN and the handler's own message, read two
                // causes down.
                return new ErrorMessage("BROKEN", e.getCause().getCause().getMessage());
            }
        }));
        MessagingClient translated = connect(newClient(), address);
        MessagingException custom = assertThrows(MessagingException.class,
                () -> await(translated.sendRequest(translated.requestFor(String.class, "fail"))));
        assertTrue(custom.getMessage(), custom.getMessage().startsWith("broken (BROKEN)"));
    }

    @Test
    public void deliveryRunsTheHandlerAndAnUnknownAddressIsOnlyLogged() throws Exception {
        MessagingClient client = connect(newClient(), serveDefault());
        // A delivery gets no reply, so the unknown address cannot fail this call; the server only
        // logs it.
        client.deliver("nowhere", delivery("lost", 1));
        client.deliver("store", delivery("v", 2));

        assertEquals("vx2", service.delivered.poll(5, TimeUnit.SECONDS));
        // This round trip after both deliveries shows the server still answers, and delivered
        // holds nothing beyond vx2.
        assertEquals("a1", await(client.sendRequest(client.requestFor(String.class, "echo").withParams("a", "a", "b", 1))));
        assertTrue(service.delivered.isEmpty());
    }

    @Test
    public void guaranteedDeliveryIsReceiptedBeforeTheHandlerRuns() throws Exception {
        final BlockingQueue<List<String>> receipts = new LinkedBlockingQueue<>();
        // The receipt matches no pending request, so it comes through the client's dead-letter
        // handler, which records it here.
        MessagingClient client = connect(newClient().withDeadLetterHandler(new ClientDeadLetterHandler() {
            @Override
            public void handleDeadLetter(List<String> frames) {
                receipts.add(frames);
            }
        }), serveDefault());

        client.deliverGuaranteed("store", delivery("w", 0));

        // The receipt frames are the receipt command and the delivery's ticket '1'; they are
        // checked before the stored value is polled.
        assertEquals(Arrays.asList("DELIVERY RECEIVED.v1", "1"), receipts.poll(5, TimeUnit.SECONDS));
        assertEquals("wx0", service.delivered.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void heartbeatIsAnsweredWithPong() throws Exception {
        // A raw DEALER plays the client so the exact reply frames can be read.
        ZMQ.Socket dealer = rawSocket(ZMQ.DEALER);
        dealer.connect(serveDefault());
        dealer.send("PING.v1");
        assertEquals("PONG.v1", dealer.recvStr());
        // The pong is a single frame with no ticket.
        assertFalse(dealer.hasReceiveMore());
    }

    @Test
    public void unmatchedFramesReachTheDeadLetterHandlerOnEitherSide() throws Exception {
        final BlockingQueue<List<String>> serverLetters = new LinkedBlockingQueue<>();
        String address = newAddress();
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(service).withDeadLetterHandler(new ServerDeadLetterHandler() {
            @Override
            public void handleDeadLetter(List<String> frames) {
                serverLetters.add(frames);
            }
        }));
        ZMQ.Socket dealer = rawSocket(ZMQ.DEALER);
        dealer.connect(address);
        dealer.sendMore("REQUEST.v1");
        dealer.send("7");
        // A REQUEST frame plus ticket, with no address or body, fits no handler shape, so the
        // server passes the frames unchanged to its dead-letter handler.
        assertEquals(Arrays.asList("REQUEST.v1", "7"), serverLetters.poll(5, TimeUnit.SECONDS));

        final BlockingQueue<List<String>> clientLetters = new LinkedBlockingQueue<>();
        // A raw ROUTER plays the server for the client-side case.
        ZMQ.Socket router = rawSocket(ZMQ.ROUTER);
        address = newAddress();
        router.bind(address);
        MessagingClient client = connect(newClient().withDeadLetterHandler(new ClientDeadLetterHandler() {
            @Override
            public void handleDeadLetter(List<String> frames) {
                clientLetters.add(frames);
            }
        }), address);
        client.deliver("anything", delivery("x", 1));
        // The first frame a ROUTER receives is the peer identity; the rest of the delivery is
        // drained and ignored.
        byte[] identity = router.recv();
        while (router.hasReceiveMore()) {
            router.recv();
        }
        // Sends back a reply with a trailing extra frame for ticket 1; only a delivery went out,
        // so the frames arrive unchanged at the client's dead-letter handler.
        router.sendMore(identity);
        router.sendMore("REPLY.v1");
        router.sendMore("1");
        router.sendMore("{}");
        router.send("extra");
        assertEquals(Arrays.asList("REPLY.v1", "1", "{}", "extra"), clientLetters.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unansweredRequestIsRetriedThenCancelled() throws Exception {
        ZMQ.Socket router = rawSocket(ZMQ.ROUTER);
        String address = newAddress();
        router.bind(address);
        // A 200 ms timeout with two retries against a ROUTER that never answers.
        MessagingClient client = connect(newClient().withRequestTimeoutInMiliseconds(200).withMaxRetryCount(2), address);

        Future<String> reply = client.sendRequest(client.requestFor(String.class, "echo"));
        // Still pending after 50 ms, which is under the first timeout.
        assertThrows(TimeoutException.class, () -> reply.get(50, TimeUnit.MILLISECONDS));
        try {
            // An unbounded get returns only when the retries end; the cancelled future then throws
            // CancellationException.
            reply.get();
            fail("expected a cancellation");
        } catch (CancellationException expected) {
            assertTrue(reply.isCancelled());
        }
        List<String> tickets = new ArrayList<>();
        // Each message is read as identity, command, ticket, address and body; the 100 ms timeout
        // makes recv return null once the queue is empty, ending the loop.
        router.setReceiveTimeOut(100);
        while (router.recv() != null) {
            assertEquals("REQUEST.v1", router.recvStr());
            tickets.add(router.recvStr());
            router.recv();
            router.recv();
        }
        // Three sends, the first plus two retries, all reuse ticket 1.
        assertEquals(Arrays.asList("1", "1", "1"), tickets);

        // A transport that sleeps 300 ms after each send, so the reply can arrive while the
        // sending call has not yet returned; the echo must still complete.
        ZMQClientTransport slowSender = new ZMQClientTransport(serveDefault()) {
            @Override
            public void sendMessage(String... message) {
                super.sendMessage(message);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        GsonMessageBodyWriter writer = new GsonMessageBodyWriter();
        // Fully qualified because the RequestHandler annotation is imported under the same simple
        // name.
        com.bridalio.messaging.client.RequestHandler requests = new com.bridalio.messaging.client.RequestHandler(writer,
                new InboundMessageHandlerFactory(new GsonMessageBodyParser(), new GsonParameterParser()), slowSender,
                Executors.newFixedThreadPool(2), 1000, 0);
        // Assembled by hand so the slow transport can be plugged in; not registered with the
        // support class, so it is started and stopped here.
        MessagingClient answeredEarly = new MessagingClient(slowSender, new SequenceTicketGenerator(), requests, writer);
        answeredEarly.start();
        try {
            assertEquals("a1", await(answeredEarly.sendRequest(answeredEarly.requestFor(String.class, "echo").withParams("a", "a", "b", 1))));
        } finally {
            answeredEarly.stop();
        }
    }

    @Test
    public void oneThreadRepliesThroughTheHandlesOfTwoTransports() throws Exception {
        // Handles arrive from each transport's listener and are used on the test thread.
        final BlockingQueue<ClientHandle> handles = new LinkedBlockingQueue<>();
        List<ZMQServerTransport> transports = new ArrayList<>();
        List<ZMQ.Socket> dealers = new ArrayList<>();
        try {
            for (int i = 0; i < 2; i++) {
                String address = newAddress();
                ZMQServerTransport transport = ZMQServerTransport.createTransport(address);
                // The listener only keeps the handle; the frames themselves are not checked.
                transport.setInboundMessageListener((frames, handle) -> handles.add(handle));
                transport.startTransport();
                transports.add(transport);
                ZMQ.Socket dealer = rawSocket(ZMQ.DEALER);
                dealer.connect(address);
                dealer.send("PING.v1");
                dealers.add(dealer);
                // The reply goes out through the handle from the test thread and carries the loop
                // index, so each dealer can check it got its own reply.
                handles.poll(5, TimeUnit.SECONDS).sendMessage("PONG.v1", String.valueOf(i));
            }
            for (int i = 0; i < 2; i++) {
                assertEquals("PONG.v1", dealers.get(i).recvStr());
                assertEquals(String.valueOf(i), dealers.get(i).recvStr());
            }
        } finally {
            // These transports bypass the support class, so they are stopped here.
            for (ZMQServerTransport transport : transports) {
                transport.stopTransport();
            }
        }
    }

    @Test
    public void repliesNoticesAndErrorsMatchTheirRequestByTicket() throws Exception {
        String address = serveDefault();
        final RecordingTracer tracer = new RecordingTracer();
        // Tickets t1, t2 and t3 in send order; synchronized so concurrent calls cannot repeat a
        // value of next.
        MessagingClient client = connect(newClient().withMessageTracer(tracer).withTicketGenerator(new TicketGenerator() {
            private int next;

            @Override
            public synchronized String getNextTicket() {
                return "t" + (++next);
            }
        }), address);

        final List<Integer> notices = new CopyOnWriteArrayList<>();
        Future<String> counted = client.sendRequest(client.requestFor(String.class, "count").withParam("to", 3)
                .handleNotices(Integer.class, new NoticeHandler<Integer>() {
                    @Override
                    public void handleNotice(Integer notice) {
                        notices.add(notice);
                    }
                }));
        // The second send, so its ticket is t2.
        Future<String> failed = client.sendRequest(client.requestFor(String.class, "fail"));
        Future<String> echoed = client.sendRequest(client.requestFor(String.class, "echo").withParams("a", "e", "b", 5));

        // Awaited out of send order; each future still gets its own reply because replies are
        // matched by ticket.
        assertEquals("e5", await(echoed));
        assertEquals("counted", await(counted));
        assertEquals(Arrays.asList(1, 2, 3), notices);
        MessagingException error = assertThrows(MessagingException.class, () -> await(failed));
        // The error message ends with the ticket of the failed request.
        assertTrue(error.getMessage(), error.getMessage().endsWith("[ticket=t2]"));
        Set<String> tickets = new HashSet<>();
        // Frame 1 of every outbound message is the ticket.
        for (List<String> frames : tracer.outbound) {
            tickets.add(frames.get(1));
        }
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2", "t3")), tickets);

        // Shares the tracer, so the last outbound entry is this client's single request.
        MessagingClient uuidClient = connect(newClient().withUUIDTickets().withMessageTracer(tracer), address);
        assertEquals("u1", await(uuidClient.sendRequest(uuidClient.requestFor(String.class, "echo").withParams("a", "u", "b", 1))));
        String uuid = tracer.outbound.get(tracer.outbound.size() - 1).get(1);
        // The ticket is a lowercase hex UUID in 8-4-4-4-12 grouping.
        assertTrue(uuid, uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }

    @Test
    public void everyInboundAndOutboundFrameListReachesTheTracers() throws Exception {
        String address = newAddress();
        // Built separately so a tracer can be set on the transport before the server builder takes
        // it.
        ZMQServerTransport transport = ZMQServerTransport.createTransport(address);
        RecordingTracer serverTracer = new RecordingTracer();
        transport.setServerMessageTracer(serverTracer);
        start(MessagingServerBuilder.newMessagingServer().withServerTransport(transport).forServices(service));
        RecordingTracer clientTracer = new RecordingTracer();
        MessagingClient client = connect(newClient().withMessageTracer(clientTracer), address);

        await(client.sendRequest(client.requestFor(String.class, "echo").withParams("a", "x", "b", 0)));

        List<String> request = clientTracer.outbound.get(0);
        // The exact reply: command, ticket and a JSON body with an empty schema and the echoed
        // value under 'reply'.
        List<String> reply = Arrays.asList("REPLY.v1", "1", "{\"schema\":{},\"body\":{\"reply\":\"x0\"}}");
        assertEquals(Arrays.asList("REQUEST.v1", "1", "echo"), request.subList(0, 3));
        // The server saw exactly the frames the client sent, and both sides traced the same single
        // reply.
        assertEquals(Collections.singletonList(request), serverTracer.inbound);
        assertEquals(Collections.singletonList(reply), serverTracer.outbound);
        assertEquals(Collections.singletonList(reply), clientTracer.inbound);
    }

    @Test
    public void registrationFailsOnBrokenConventions() {
        // Each row is a service set the builder must reject: the same handlers registered twice, a
        // parameter without @Param, a request handler returning void, and a delivery handler
        // returning a value.
        Object[][] broken = {
                {service, new Service()},
                {new Object() {
                    @RequestHandler
                    public String noParam(String unannotated) {
                        return unannotated;
                    }
                }},
                {new Object() {
                    @RequestHandler
                    public void noReply() {
                    }
                }},
                {new Object() {
                    @DeliveryHandler
                    public String withReply() {
                        return "";
                    }
                }},
        };
        for (Object[] services : broken) {
            // Only build is called, never start, so the port-1 address is not bound.
            MessagingServerBuilder builder = MessagingServerBuilder.newMessagingServer().bindTo("tcp://127.0.0.1:1").forServices(services);
            assertThrows(MessagingException.class, builder::build);
        }
    }

    @Test
    public void buildersRejectBadArguments() {
        // Each call must throw IllegalArgumentException with exactly the given message.
        final MessagingServerBuilder server = MessagingServerBuilder.newMessagingServer();
        final MessagingClientBuilder client = newClient();
        assertRejected("'address' cannot be null", () -> server.bindTo(null));
        assertRejected("'address' cannot be blank", () -> server.bindTo(""));
        assertRejected("'workerThreadCount' has to be more than 1", () -> server.withWorkerThreadCount(1));
        assertRejected("service instance cannot be null (index 1)", () -> server.forServices(service, null));
        // Build still reports a null address after both bindTo attempts above were rejected.
        assertRejected("'address' cannot be null", server::build);
        assertRejected("'addresses' cannot be null", () -> client.connectTo((String[]) null));
        assertRejected("'addresses' cannot be blank", () -> client.connectTo("tcp://127.0.0.1:1", ""));
        assertRejected("'workerThreadCount' has to be more than 1", () -> client.withWorkerThreadCount(1));
        assertRejected("'seconds' cannot be less or equal to 0", () -> client.withRequestTimeout(0));
        assertRejected("'miliseconds' cannot be less or equal to 0", () -> client.withRequestTimeoutInMiliseconds(0));
        assertRejected("'addresses' cannot be empty", client::build);
    }

    /**
     * Checks the exception type and compares the message exactly.
     */
    private static void assertRejected(String message, org.junit.function.ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    @Test
    public void stoppingEndsEveryThreadTheClientAndServerStarted() throws Exception {
        // Snapshot of live threads before anything starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        String address = newAddress();
        // Built and stopped by hand, not through start and connect, so both stops happen before
        // the thread check and not after the test.
        MessagingServer server = MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(service).build();
        server.start();
        MessagingClient client = newClient().connectTo(address).build();
        try {
            await(client.sendRequest(client.requestFor(String.class, "echo").withParams("a", "s", "b", 1)));
        } finally {
            client.stop();
            server.stop();
        }
        // Every thread that appeared since the snapshot must end within five seconds of its join.
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void customGsonWritesAndReadsTheBodies() throws Exception {
        // UPPER_CAMEL_CASE field naming makes it visible in the traced body whether this Gson
        // wrote it.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        String address = newAddress();
        start(MessagingServerBuilder.newMessagingServer().bindTo(address).forServices(service).withGson(gson).handleSchemaAsClassName());
        RecordingTracer tracer = new RecordingTracer();
        MessagingClient client = connect(newClient().withGson(gson).handleSchemaAsClassName().withMessageTracer(tracer), address);

        assertEquals("Dog Rex", await(client.sendRequest(client.requestFor(String.class, "kind").withParam("pet", new Dog("Rex", 2)))));
        // Frame 3, the body, holds the Dog fields under capitalized names, and the server still
        // read them back as a Dog.
        assertTrue(tracer.outbound.get(0).get(3), tracer.outbound.get(0).get(3).contains("{\"Barks\":2,\"Name\":\"Rex\"}"));
    }

    /**
     * One recorder for both tracer interfaces; the server-side variants drop the client identity
     * so both sides can be compared as plain frame lists. Synchronized lists because tracers may
     * be called from other threads while the test reads them.
     */
    static class RecordingTracer implements ClientMessageTracer, ServerMessageTracer {
        final List<List<String>> inbound = Collections.synchronizedList(new ArrayList<List<String>>());
        final List<List<String>> outbound = Collections.synchronizedList(new ArrayList<List<String>>());

        @Override
        public void traceInboundMessage(List<String> frames) {
            inbound.add(frames);
        }

        @Override
        public void traceOutboundMessage(List<String> frames) {
            outbound.add(frames);
        }

        @Override
        public void traceInboundMessage(List<String> frames, byte[] clientIdentity) {
            inbound.add(frames);
        }

        @Override
        public void traceOutboundMessage(List<String> frames, byte[] clientIdentity) {
            outbound.add(frames);
        }
    }
}

/**
 * Abstract so that only a subclass can be sent; kind reports which one arrived.
 */
abstract class Pet {
    String name;

    Pet(String name) {
        this.name = name;
    }
}

/**
 * Its barks field appears in the custom-Gson body as 'Barks'.
 */
class Dog extends Pet {
    int barks;

    Dog(String name, int barks) {
        super(name);
        this.barks = barks;
    }
}
