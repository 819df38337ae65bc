/*
 * Checks the protocol rules the messaging layer relies on. It covers how server and client
 * handlers sort incoming frame lists by command and frame count, and how schema-aware parameter
 * parsing picks a concrete class. It also checks that each type resolver reads back the schema it
 * writes, and that a ReplyFuture settles exactly once and wakes every waiting thread.
 */
package com.bridalio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bridalio.messaging.client.InboundMessageHandlerFactory;
import com.bridalio.messaging.client.ReplyFuture;
import com.bridalio.messaging.demo.Server;
import com.bridalio.messaging.messagebody.ClassNameParameterTypeResolver;
import com.bridalio.messaging.messagebody.ClassSimpleNameParameterTypeResolver;
import com.bridalio.messaging.messagebody.GsonMessageBodyParser;
import com.bridalio.messaging.messagebody.GsonMessageBodyWriter;
import com.bridalio.messaging.messagebody.GsonParameterParser;
import com.bridalio.messaging.messagebody.MappingParameterTypeResolver;
import com.bridalio.messaging.messagebody.ParameterTypeResolver;
import com.bridalio.messaging.messagebody.SchemaHandlingParameterParser;
import com.bridalio.messaging.server.AnnotationServiceMethodResolver;
import com.bridalio.messaging.server.DeliveryHandler;
import com.bridalio.messaging.server.RequestHandler;
import com.bridalio.messaging.util.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules the jobs rest on: frame classification, schema resolution and reply futures.
 */
public class RulesTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so these parsers are never shared
     * between tests.
     */
    private final GsonMessageBodyParser bodyParser = new GsonMessageBodyParser();
    private final GsonParameterParser parameterParser = new GsonParameterParser();

    @Test
    public void framesAreClassifiedByCommandAndFrameCount() {
        GsonMessageBodyWriter writer = new GsonMessageBodyWriter();
        AnnotationServiceMethodResolver resolver = AnnotationServiceMethodResolver.from(parameterParser, writer);
        RequestHandler server = new RequestHandler(resolver, bodyParser, writer);
        DeliveryHandler deliveries = new DeliveryHandler(resolver, bodyParser, writer);
        assertTrue(server.isRequest(frames("REQUEST.v1", "1", "a", "{}")));
        assertFalse(server.isRequest(frames("REQUEST.v1", "1", "a")));
        assertFalse(server.isRequest(frames("DELIVER.v1", "1", "a", "{}")));
        assertTrue(deliveries.isDelivery(frames("DELIVER.v1", "1", "a", "{}")));
        assertFalse(deliveries.isDelivery(frames("DELIVER.v1", "1", "a", "{}", "x")));
        assertTrue(deliveries.isGuaranteedDelivery(frames("MUST DELIVER.v1", "1", "a", "{}")));
        assertFalse(deliveries.isGuaranteedDelivery(frames("DELIVER.v1", "1", "a", "{}")));

        // The client handler gets null collaborators and the numbers 1 and 0. This works because
        // the is* checks below only inspect the frame list.
        com.bridalio.messaging.client.RequestHandler client = new com.bridalio.messaging.client.RequestHandler(null, null, null, null, 1, 0);
        assertTrue(client.isReply(frames("REPLY.v1", "1", "{}")));
        assertFalse(client.isReply(frames("REPLY.v1", "1", "{}", "x")));
        assertTrue(client.isNotice(frames("NOTICE.v1", "1", "{}")));
        assertFalse(client.isNotice(frames("REPLY.v1", "1", "{}")));
        assertTrue(client.isError(frames("ERROR.v1", "1", "CODE", "{}")));
        assertFalse(client.isError(frames("ERROR.v1", "1", "{}")));
    }

    @Test
    public void schemaPicksTheSentSubclassOnlyWhenItFitsTheExpectedType() {
        MappingParameterTypeResolver mapping = new MappingParameterTypeResolver(Collections.singletonMap("C2", Server.Child2.class));
        SchemaHandlingParameterParser parser = new SchemaHandlingParameterParser(parameterParser, mapping);
        String body = new GsonMessageBodyWriter(mapping).write(Collections.<String, Object>singletonMap("p", new Server.Child2("Cy", true)));

        Object compatible = parser.parseParameter(bodyParser.parse(body), "p", Server.AbstractParent.class);
        assertTrue(((Server.Child2) compatible).isMarried());
        Object incompatible = parser.parseParameter(bodyParser.parse(body), "p", Server.Child1.class);
        assertEquals(Server.Child1.class, incompatible.getClass());
        Object unknown = parser.parseParameter(bodyParser.parse(body.replace("\"C2\"", "\"C9\"")), "p", Server.Child1.class);
        assertEquals(Server.Child1.class, unknown.getClass());
    }

    @Test
    public void resolversWriteSchemasTheyReadBack() {
        ParameterTypeResolver[] resolvers = {
                new MappingParameterTypeResolver(Collections.singletonMap("dog", Dog.class)),
                new ClassNameParameterTypeResolver(),
                new ClassSimpleNameParameterTypeResolver("com.bridalio.messaging"),
        };
        for (ParameterTypeResolver resolver : resolvers) {
            assertEquals(Dog.class, resolver.getParameterType(resolver.getParameterSchema(Dog.class)));
            assertNull(resolver.getParameterSchema(String.class));
        }
        ClassNameParameterTypeResolver className = new ClassNameParameterTypeResolver();
        assertEquals(Server.GrandChild.class, className.getParameterType(className.getParameterSchema(Server.GrandChild.class)));
        assertNull(className.getParameterSchema(List.class));
        // An unknown schema name throws MessagingException rather than returning null. This is
        // unlike getParameterSchema, which returns null for types it does not handle.
        assertThrows(MessagingException.class, () -> className.getParameterType("no.such.Type"));
        // resolvers[2] is the simple-name resolver rooted at com.bridalio.messaging, so "Cat"
        // resolves to no class in that package and throws.
        assertThrows(MessagingException.class, () -> resolvers[2].getParameterType("Cat"));
    }

    @Test
    public void replyFutureKeepsTheFirstResultAndRethrowsFailures() throws Exception {
        InboundMessageHandlerFactory factory = new InboundMessageHandlerFactory(bodyParser, parameterParser);
        GsonMessageBodyWriter writer = new GsonMessageBodyWriter();

        ReplyFuture<Integer> replied = factory.newReplyFuture("1", TypeToken.of(Integer.class));
        replied.set(writer.write(Collections.<String, Object>singletonMap("reply", 7)));
        // The later fail and cancel are ignored once set has run. cancel returns false, and both
        // get forms still return 7.
        replied.fail(writer.write(Collections.<String, Object>singletonMap("error", "late")), "LATE");
        assertFalse(replied.cancel(true));
        assertEquals(Integer.valueOf(7), replied.get());
        assertEquals(Integer.valueOf(7), replied.get(1, TimeUnit.MILLISECONDS));

        ReplyFuture<Integer> failed = factory.newReplyFuture("2", TypeToken.of(Integer.class));
        failed.fail(writer.write(Collections.<String, Object>singletonMap("error", "bad")), "CODE");
        assertTrue(failed.isDone());
        // get is called twice so the test shows the stored failure is thrown again on every call.
        // The message joins the error text, the code and the ticket id given to newReplyFuture:
        // "bad" + "CODE" + "2".
        for (int i = 0; i < 2; i++) {
            assertEquals("bad (CODE) [ticket=2]", assertThrows(MessagingException.class, failed::get).getMessage());
        }

        ReplyFuture<Map<String, Object>> cancelled = factory.newReplyFuture("3", new TypeToken<Map<String, Object>>() {});
        assertTrue(cancelled.cancel(true));
        // set after a successful cancel must not replace the cancellation, so get still throws
        // CancellationException.
        cancelled.set(writer.write(Collections.<String, Object>singletonMap("reply", 1)));
        assertThrows(CancellationException.class, cancelled::get);
        assertTrue(cancelled.isCancelled());

        ReplyFuture<Integer> awaited = factory.newReplyFuture("4", TypeToken.of(Integer.class));
        ExecutorService readers = Executors.newFixedThreadPool(2);
        try {
            Future<Integer> first = readers.submit(() -> awaited.get());
            Future<Integer> second = readers.submit(() -> awaited.get(5, TimeUnit.SECONDS));
            // The 200 ms pause lets both readers block before set, so one set must release an
            // untimed and a timed waiter together.
            Thread.sleep(200);
            awaited.set(writer.write(Collections.<String, Object>singletonMap("reply", 8)));
            assertEquals(Integer.valueOf(8), first.get(5, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(8), second.get(5, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts any reader still blocked if an assertion fails, so the pool
            // threads do not outlive the test.
            readers.shutdownNow();
        }
    }

    private static List<String> frames(String... frames) {
        // Arrays.asList gives a fixed-size list backed by the arguments, which is enough for the
        // read-only frame checks.
        return Arrays.asList(frames);
    }
}
