/*
 * Builds two lookup tables from address to wrapped service method up front, one for request
 * handlers and one for delivery handlers, by scanning the annotated methods of the given service
 * objects; afterwards it only answers lookups. The from method validates its arguments, wraps each
 * annotated method, rejects any address already taken in the same table, and passes the finished
 * maps to the private constructor. A method carrying both annotations is registered in both
 * tables. Because the tables are separate, the same address may name one handler of each kind.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.messagebody.ParameterParser;
import com.bridalio.messaging.util.Preconditions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads services methods annotated with a @RequestHandler or @DeliveryHandler
 */
public class AnnotationServiceMethodResolver implements ServiceMethodResolver {

    /**
     * Filled only inside from; no method changes it after construction.
     */
    private final Map<String, RequestHandlerServiceMethod> requestHandlers;

    private final Map<String, DeliveryHandlerServiceMethod> deliveryHandlers;

    private AnnotationServiceMethodResolver(Map<String, RequestHandlerServiceMethod> requestHandlers, Map<String, DeliveryHandlerServiceMethod> deliveryHandlers) {
        this.requestHandlers = requestHandlers;
        this.deliveryHandlers = deliveryHandlers;
    }

    public static AnnotationServiceMethodResolver from(ParameterParser parameterParser, MessageBodyWriter messageBodyWriter, Object... services) {
        Preconditions.checkArgument(parameterParser != null, "'parameterParser' cannot be null");
        Preconditions.checkArgument(services != null, "'services' cannot be null");
        Map<String, RequestHandlerServiceMethod> requestHandlers = new HashMap<>();
        Map<String, DeliveryHandlerServiceMethod> deliveryHandlers = new HashMap<>();
        for (Object service : services) {
            // getMethods yields public methods only, including inherited ones, so a non-public
            // annotated method is never registered.
            for (Method method : service.getClass().getMethods()) {
                com.bridalio.messaging.server.annotation.RequestHandler requestHandler = method.getAnnotation(com.bridalio.messaging.server.annotation.RequestHandler.class);
                if (requestHandler != null) {
                    String address = address(requestHandler, method);
                    RequestHandlerServiceMethod serviceMethod = RequestHandlerServiceMethod.wrap(service, method, parameterParser, messageBodyWriter);
                    // The check runs before put, so an earlier binding is never overwritten
                    // silently. The exception aborts the whole build, including when two services,
                    // or two overloads sharing one method name, give no explicit value.
                    checkDuplicateBinding(requestHandlers, address, serviceMethod);
                    requestHandlers.put(address, serviceMethod);
                }
                com.bridalio.messaging.server.annotation.DeliveryHandler deliveryHandler = method.getAnnotation(com.bridalio.messaging.server.annotation.DeliveryHandler.class);
                if (deliveryHandler != null) {
                    String address = address(deliveryHandler, method);
                    DeliveryHandlerServiceMethod serviceMethod = DeliveryHandlerServiceMethod.wrap(service, method, parameterParser);
                    checkDuplicateBinding(deliveryHandlers, address, serviceMethod);
                    deliveryHandlers.put(address, serviceMethod);
                }
            }
        }
        return new AnnotationServiceMethodResolver(requestHandlers, deliveryHandlers);
    }

    @Override
    public RequestHandlerServiceMethod resolveRequestHandler(String address) {
        return requestHandlers.get(address);
    }

    @Override
    public DeliveryHandlerServiceMethod resolveDeliveryHandler(String address) {
        return deliveryHandlers.get(address);
    }

    private static String address(com.bridalio.messaging.server.annotation.RequestHandler requestHandler, Method method) {
        // An empty annotation value falls back to the method name: a method named greet whose
        // annotation value is empty binds address greet.
        return "".equals(requestHandler.value()) ? method.getName() : requestHandler.value();
    }

    private static String address(com.bridalio.messaging.server.annotation.DeliveryHandler deliveryHandler, Method method) {
        return "".equals(deliveryHandler.value()) ? method.getName() : deliveryHandler.value();
    }

    private static void checkDuplicateBinding(Map<String, ? extends ServiceMethod> handlers, String address, ServiceMethod toBeRegistered) {
        if (handlers.containsKey(address)) {
            throw new MessagingException("Duplicate binding for address [" + address + "] found. Already registered [" + handlers.get(address)
                    + "]. Trying to register [" + toBeRegistered + "]");
        }
    }

}
