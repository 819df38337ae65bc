package com.bridalio.messaging.server;

import com.google.gson.Gson;
import com.bridalio.messaging.messagebody.ClassNameParameterTypeResolver;
import com.bridalio.messaging.messagebody.ClassSimpleNameParameterTypeResolver;
import com.bridalio.messaging.messagebody.GsonMessageBodyParser;
import com.bridalio.messaging.messagebody.GsonMessageBodyWriter;
import com.bridalio.messaging.messagebody.GsonParameterParser;
import com.bridalio.messaging.messagebody.MappingParameterTypeResolver;
import com.bridalio.messaging.messagebody.MappingSchemaBuilder;
import com.bridalio.messaging.messagebody.NoopParameterTypeResolver;
import com.bridalio.messaging.messagebody.ParameterTypeResolver;
import com.bridalio.messaging.messagebody.SchemaHandlingParameterParser;
import com.bridalio.messaging.server.transport.ServerTransport;
import com.bridalio.messaging.server.transport.ZMQServerTransport;
import com.bridalio.messaging.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingServerBuilder {

    private static Logger logger = LoggerFactory.getLogger(MessagingServerBuilder.class);

    private String address;

    /**
     * Defaults to a fixed pool of 10 threads when withWorkerThreadCount is never called; build
     * passes it straight to Executors.newFixedThreadPool.
     */
    private int workerThreadCount = 10;

    /**
     * A HashSet, so registering the same instance twice, or in two forServices calls, exposes
     * it once; repeated calls accumulate rather than replace.
     */
    private Set<Object> services = new HashSet<>();

    /**
     * Without one of the schema methods the parser and writer are built with the no-op resolver;
     * the last schema method called wins.
     */
    private ParameterTypeResolver parameterTypeResolver = new NoopParameterTypeResolver();

    private ServerDeadLetterHandler deadLetterHandler;

    private ServerTransport serverTransport;

    private ExceptionTranslator exceptionTranslator;

    /**
     * Shared by the parameter parser, body parser and body writer that build creates, so a custom
     * instance set via withGson affects all three.
     */
    private Gson gson = new Gson();

    /**
     * Creates a new instance of this builder.
     */
    public static MessagingServerBuilder newMessagingServer() {
        return new MessagingServerBuilder();
    }

    /**
     * Creates a new {@link MappingSchemaBuilder} instance for the builder.
     */
    public static MappingSchemaBuilder newSchema() {
        return new MappingSchemaBuilder();
    }

    /**
     * Specifies the address to bind the server to.
     *
     * @param address address to bind to
     */
    public MessagingServerBuilder bindTo(String address) {
        Preconditions.checkArgument(address != null, "'address' cannot be null");
        Preconditions.checkArgument(!address.isEmpty(), "'address' cannot be blank");

        this.address = address;
        return this;
    }

    /**
     * Configures how many threads will be used to process incoming messages.
     * The threads form a fixed-size pool; the count has to be more than 1.
     *
     * @param workerThreadCount how many threads to devote to workload
     */
    public MessagingServerBuilder withWorkerThreadCount(int workerThreadCount) {
        // Rejects 1 as well as zero and negatives, so the smallest accepted pool is 2 threads.
        Preconditions.checkArgument(workerThreadCount > 1, "'workerThreadCount' has to be more than 1");

        this.workerThreadCount = workerThreadCount;
        return this;
    }

    /**
     * Registers services instances to expose via this messaging server.
     *
     * @param serviceInstances instances of request/delivery handler classes
     */
    public MessagingServerBuilder forServices(Object... serviceInstances) {
        Preconditions.checkArgument(serviceInstances != null, "'serviceInstances' cannot be null");
        // Checked before anything is added, so a null anywhere leaves the set unchanged; the error
        // names the index, e.g. "(index 2)" for the third argument.
        checkNoNulls(serviceInstances);

        Collections.addAll(services, serviceInstances);
        return this;
    }

    /**
     * Instructs the server to use the {@link ClassNameParameterTypeResolver} as the wire schema.
     */
    public MessagingServerBuilder handleSchemaAsClassName() {
        this.parameterTypeResolver = new ClassNameParameterTypeResolver();
        return this;
    }

    /**
     * Instructs the server to use the {@link ClassSimpleNameParameterTypeResolver} as the wire schema.
     * When using this schema, remember to configure the client appropriately to know what to send.
     *
     * @param packageName base package name of the schema
     */
    public MessagingServerBuilder handleSchemaAsClassSimpleName(String packageName) {
        Preconditions.checkArgument(packageName != null, "'packageName' cannot be null");

        this.parameterTypeResolver = new ClassSimpleNameParameterTypeResolver(packageName);
        return this;
    }

    /**
     * Instructs the server to use pre-mapped wire schema, implemented using {@link MappingParameterTypeResolver}.
     * When using this schema, remember to configure the client appropriately to know what to send.
     *
     * @param schemaMap map of type names to classes
     */
    public MessagingServerBuilder withSchemaMap(Map<String, Class> schemaMap) {
        Preconditions.checkArgument(schemaMap != null, "'schemaMap' cannot be null");

        this.parameterTypeResolver = new MappingParameterTypeResolver(schemaMap);
        return this;
    }

    /**
     * Same as {@link MessagingServerBuilder#withSchemaMap(Map)}, but accepts a built {@link MappingSchemaBuilder}.
     *
     * @see MessagingServerBuilder#withSchemaMap(Map)
     */
    public MessagingServerBuilder withSchema(MappingSchemaBuilder builder) {
        Preconditions.checkArgument(builder != null, "'builder' cannot be null");

        // Reads the schema once, now; later changes to the builder are not seen unless withSchema
        // is called again.
        return withSchemaMap(builder.getSchema());
    }

    /**
     * Registers a {@link ServerDeadLetterHandler}, which will be called for client messages which do not have a corresponding
     * {@code DeliveryHandler}.
     *
     * @param deadLetterHandler handler instance
     */
    public MessagingServerBuilder withDeadLetterHandler(ServerDeadLetterHandler deadLetterHandler) {
        Preconditions.checkArgument(deadLetterHandler != null, "'deadLetterHandler' cannot be null");

        this.deadLetterHandler = deadLetterHandler;
        return this;
    }

    /**
     * Instructs the server to use a particular {@link ServerTransport}.
     *
     * @param serverTransport transport implementation
     */
    public MessagingServerBuilder withServerTransport(ServerTransport serverTransport) {
        Preconditions.checkArgument(serverTransport != null, "'serverTransport' cannot be null");

        this.serverTransport = serverTransport;
        return this;
    }

    /**
     * Registers an {@link ExceptionTranslator} with the server.
     *
     * @param exceptionTranslator translator implementation
     */
    public MessagingServerBuilder withExceptionTranslator(ExceptionTranslator exceptionTranslator) {
        Preconditions.checkArgument(exceptionTranslator != null, "'exceptionTranslator' cannot be null");

        this.exceptionTranslator = exceptionTranslator;
        return this;
    }

    /**
     * Configures a {@link com.google.gson.Gson} instance to use for serialization of messages.
     * By default, this is a vanilla instance.
     *
     * @param gson instance to use
     */
    public MessagingServerBuilder withGson(Gson gson) {
        Preconditions.checkArgument(gson != null, "'gson' cannot be null");

        this.gson = gson;
        return this;
    }

    /**
     * Builds the messaging server instance according to recorded configuration.
     */
    public MessagingServer build() {
        // address may still be null here if bindTo was never called; it is only needed when no
        // transport was supplied.
        logger.debug("Building messaging server bound to [{}], with [{}] worker threads, resolving parameter schema using [{}], for services [{}]",
                address, workerThreadCount, parameterTypeResolver, types(services));

        // The pool is created on every build call, so each built server owns a separate executor.
        ExecutorService executorService = Executors.newFixedThreadPool(workerThreadCount);

        GsonParameterParser parameterParser = new GsonParameterParser(gson);
        // Wraps the plain Gson parser so parameters are resolved through the configured schema
        // before deserialization.
        SchemaHandlingParameterParser schemaHandlingParameterParser = new SchemaHandlingParameterParser(parameterParser, parameterTypeResolver);

        GsonMessageBodyParser messageBodyParser = new GsonMessageBodyParser(gson);
        GsonMessageBodyWriter messageBodyWriter = new GsonMessageBodyWriter(gson, parameterTypeResolver);

        // Services are resolved after the parser and writer exist, because each handler method
        // captures them when it is wrapped.
        AnnotationServiceMethodResolver serviceMethodResolver = AnnotationServiceMethodResolver.from(schemaHandlingParameterParser, messageBodyWriter, services.toArray());

        RequestHandler requestHandler = new RequestHandler(serviceMethodResolver, messageBodyParser, messageBodyWriter);
        DeliveryHandler deliveryHandler = new DeliveryHandler(serviceMethodResolver, messageBodyParser, messageBodyWriter);

        // The translator is optional; when absent the handlers keep whatever default they have.
        if (exceptionTranslator != null) {
            requestHandler.setExceptionTranslator(exceptionTranslator);
            deliveryHandler.setExceptionTranslator(exceptionTranslator);
        }

        // An explicitly supplied transport takes precedence and bindTo's address is then ignored;
        // otherwise a ZMQ transport is created on that address.
        ServerTransport serverTransport = this.serverTransport != null
                ? this.serverTransport
                : defaultServerTransport(address);

        MessagingServer messagingServer = new MessagingServer(serverTransport, executorService, requestHandler, deliveryHandler);

        if (deadLetterHandler != null) {
            messagingServer.setDeadLetterHandler(deadLetterHandler);
        }

        return messagingServer;
    }

    /**
     * Reports only the first null found.
     */
    private void checkNoNulls(Object[] serviceInstances) {
        for (int i = 0; i < serviceInstances.length; i++) {
            if (serviceInstances[i] == null) {
                throw new IllegalArgumentException("service instance cannot be null (index " + i + ")");
            }
        }
    }

    private List<String> types(Set<Object> services) {
        List<String> typeNames = new ArrayList<>();
        for (Object service : services) {
            // getCanonicalName can be null for anonymous or local classes; this list is used only
            // for the debug log.
            typeNames.add(service.getClass().getCanonicalName());
        }

        return typeNames;
    }

    private ServerTransport defaultServerTransport(String address) {
        return ZMQServerTransport.createTransport(address);
    }
}
