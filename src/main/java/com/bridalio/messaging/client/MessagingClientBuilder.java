/*
 * Fluent builder that collects connection addresses, schema resolution, ticket generation,
 * timeout, retry, worker-thread, tracing, dead-letter and Gson settings, validating each value as
 * it is given. build then wires a ZMQClientTransport over the addresses, a fixed thread pool,
 * Gson-based parser and writer, and a request handler into a MessagingClient. The client is
 * started inside build, so the returned object is already running. Addresses are the only required
 * setting; every other setting has a default or is optional.
 */
package com.bridalio.messaging.client;

import com.google.gson.Gson;
import com.bridalio.messaging.client.transport.ClientMessageTracer;
import com.bridalio.messaging.client.transport.ZMQClientTransport;
import com.bridalio.messaging.messagebody.ClassNameParameterTypeResolver;
import com.bridalio.messaging.messagebody.ClassSimpleNameParameterTypeResolver;
import com.bridalio.messaging.messagebody.GsonMessageBodyParser;
import com.bridalio.messaging.messagebody.GsonMessageBodyWriter;
import com.bridalio.messaging.messagebody.GsonParameterParser;
import com.bridalio.messaging.messagebody.MappingParameterTypeResolver;
import com.bridalio.messaging.messagebody.MappingSchemaBuilder;
import com.bridalio.messaging.messagebody.NoopParameterTypeResolver;
import com.bridalio.messaging.messagebody.ParameterTypeResolver;
import com.bridalio.messaging.util.Preconditions;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingClientBuilder {
    private static Logger logger = LoggerFactory.getLogger(MessagingClientBuilder.class);

    /**
     * Required; set only through connectTo and checked again in build.
     */
    private String[] addresses;

    /**
     * Default is the Noop resolver; each schema-related setter replaces it, so the last one called
     * wins.
     */
    private ParameterTypeResolver parameterTypeResolver = new NoopParameterTypeResolver();
    /**
     * Sequence tickets by default; withUUIDTickets, withSequenceTickets and withTicketGenerator
     * each overwrite this, last call wins.
     */
    private TicketGenerator ticketGenerator = new SequenceTicketGenerator();
    /**
     * Stored in milliseconds: default 10 * 1000 = 10000 ms, i.e. 10 seconds.
     */
    private int timeoutMilis = 10 * 1000;
    private int maxRetryCount = 3;
    private int workerThreadCount = 3;

    /**
     * Optional; left null, build does not call setClientMessageTracer on the transport.
     */
    private ClientMessageTracer clientMessageTracer;
    /**
     * Optional; left null, the client keeps its own logging dead-letter handler.
     */
    private ClientDeadLetterHandler deadLetterHandler;
    private Gson gson = new Gson();

    public static MessagingClientBuilder newMessagingClient() {
        return new MessagingClientBuilder();
    }

    public static MappingSchemaBuilder newSchema() {
        return new MappingSchemaBuilder();
    }

    /**
     * The varargs array is stored as given and replaces earlier addresses; every element must be
     * non-null and non-empty.
     */
    public MessagingClientBuilder connectTo(String... addresses) {
        Preconditions.checkArgument(addresses != null, "'addresses' cannot be null");
        Preconditions.checkArgument(addresses.length > 0, "'addresses' cannot be blank");
        checkAddress(addresses);

        this.addresses = addresses;
        return this;
    }

    public MessagingClientBuilder withWorkerThreadCount(int workerThreadCount) {
        // Accepts 2 or more, so withWorkerThreadCount(1) throws even though the default is 3.
        Preconditions.checkArgument(workerThreadCount > 1, "'workerThreadCount' has to be more than 1");

        this.workerThreadCount = workerThreadCount;
        return this;
    }

    public MessagingClientBuilder handleSchemaAsClassName() {
        parameterTypeResolver = new ClassNameParameterTypeResolver();
        return this;
    }

    /**
     * Only null is rejected, so an empty package name is accepted and passed to the resolver.
     */
    public MessagingClientBuilder handleSchemaAsClassSimpleName(String packageName) {
        Preconditions.checkArgument(packageName != null, "'packageName' cannot be null");

        parameterTypeResolver = new ClassSimpleNameParameterTypeResolver(packageName);
        return this;
    }

    public MessagingClientBuilder withSchemaMap(Map<String, Class> schemaMap) {
        Preconditions.checkArgument(schemaMap != null, "'schemaMap' cannot be null");

        this.parameterTypeResolver = new MappingParameterTypeResolver(schemaMap);
        return this;
    }

    /**
     * Takes the builder's schema map and defers to withSchemaMap, so the map's own null check
     * applies as well.
     */
    public MessagingClientBuilder withSchema(MappingSchemaBuilder builder) {
        Preconditions.checkArgument(builder != null, "'builder' cannot be null");

        return withSchemaMap(builder.getSchema());
    }

    public MessagingClientBuilder withUUIDTickets() {
        this.ticketGenerator = new UUIDTicketGenerator();
        return this;
    }

    public MessagingClientBuilder withSequenceTickets() {
        this.ticketGenerator = new SequenceTicketGenerator();
        return this;
    }

    public MessagingClientBuilder withTicketGenerator(TicketGenerator ticketGenerator) {
        Preconditions.checkArgument(ticketGenerator != null, "'ticketGenerator' cannot be null");

        this.ticketGenerator = ticketGenerator;
        return this;
    }

    /**
     * Converts to milliseconds, e.g. 5 gives 5000; this and the millisecond setter overwrite each
     * other.
     */
    public MessagingClientBuilder withRequestTimeout(int seconds) {
        Preconditions.checkArgument(seconds > 0, "'seconds' cannot be less or equal to 0");

        this.timeoutMilis = seconds * 1000;
        return this;
    }

    public MessagingClientBuilder withRequestTimeoutInMiliseconds(int miliseconds) {
        Preconditions.checkArgument(miliseconds > 0, "'miliseconds' cannot be less or equal to 0");

        this.timeoutMilis = miliseconds;
        return this;
    }

    /**
     * Zero is allowed, unlike the other numeric settings.
     */
    public MessagingClientBuilder withMaxRetryCount(int maxRetryCount) {
        Preconditions.checkArgument(maxRetryCount >= 0, "'maxRetryCount' cannot be less than 0");

        this.maxRetryCount = maxRetryCount;
        return this;
    }

    public MessagingClientBuilder withMessageTracer(ClientMessageTracer clientMessageTracer) {
        Preconditions.checkArgument(clientMessageTracer != null, "'clientMessageTracer' cannot be null");

        this.clientMessageTracer = clientMessageTracer;
        return this;
    }

    public MessagingClientBuilder withDeadLetterHandler(ClientDeadLetterHandler deadLetterHandler) {
        Preconditions.checkArgument(deadLetterHandler != null, "'deadLetterHandler' cannot be null");

        this.deadLetterHandler = deadLetterHandler;
        return this;
    }

    public MessagingClientBuilder withGson(Gson gson) {
        Preconditions.checkArgument(gson != null, "'gson' cannot be null");

        this.gson = gson;
        return this;
    }

    /**
     * Addresses are checked again because connectTo may never have been called; each build call
     * creates a new transport, pool and client.
     */
    public MessagingClient build() {
        checkAddressPresent();

        logger.debug("Building messaging client connecting to [{}], resolving parameter schema using [{}], generating ticket using [{}]",
                Arrays.asList(addresses),
                parameterTypeResolver,
                ticketGenerator);

        ZMQClientTransport clientTransport = new ZMQClientTransport(addresses);
        if (clientMessageTracer != null) {
            clientTransport.setClientMessageTracer(clientMessageTracer);
        }

        // A new fixed pool of workerThreadCount threads per build, handed only to the request
        // handler.
        ExecutorService executorService = Executors.newFixedThreadPool(workerThreadCount);

        // The same Gson instance backs the body parser, body writer and parameter parser, so
        // custom adapters on it apply to both directions; only the writer uses the schema
        // resolver.
        GsonMessageBodyParser messageBodyParser = new GsonMessageBodyParser(gson);
        GsonMessageBodyWriter messageBodyWriter = new GsonMessageBodyWriter(gson, parameterTypeResolver);
        GsonParameterParser parameterParser = new GsonParameterParser(gson);
        InboundMessageHandlerFactory inboundMessageHandlerFactory = new InboundMessageHandlerFactory(messageBodyParser, parameterParser);

        RequestHandler requestHandler = new RequestHandler(messageBodyWriter, inboundMessageHandlerFactory, clientTransport,
                executorService, timeoutMilis, maxRetryCount);

        // The writer is shared by the request handler and the client's own deliveries.
        MessagingClient messagingClient = new MessagingClient(clientTransport, ticketGenerator, requestHandler, messageBodyWriter);
        if (deadLetterHandler != null) {
            messagingClient.setDeadLetterHandler(deadLetterHandler);
        }
        // Started before return, so the caller receives a client whose transport and request
        // handler are already running.
        messagingClient.start();

        return messagingClient;
    }

    /**
     * Catches a build without connectTo: a null or empty array throws IllegalArgumentException
     * directly.
     */
    private void checkAddressPresent() {
        if (addresses == null || addresses.length == 0) {
            throw new IllegalArgumentException("'addresses' cannot be empty");
        }
        checkAddress(addresses);
    }

    /**
     * The first null or empty element aborts the whole call with the precondition's exception.
     */
    private void checkAddress(String[] addresses) {
        for (String address : addresses) {
            Preconditions.checkArgument(address != null, "'addresses' cannot be null");
            Preconditions.checkArgument(!address.isEmpty(), "'addresses' cannot be blank");
        }
    }
}
