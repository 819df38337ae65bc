package com.bridalio.messaging.server;

/**
 * Implementing classes provide a method for resolving an address against available java methods inside services registered with the server,
 * depending on the kind of action requested, transforming the address into a {@link ServiceMethod}.
 */
public interface ServiceMethodResolver {

    /**
     * Resolves given address to a {@link RequestHandlerServiceMethod} of a registered service instance.
     *
     * @param address service method address
     *
     * @return resolved method, or {@code null} when none is found
     */
    RequestHandlerServiceMethod resolveRequestHandler(String address);

    /**
     * Resolves given address to a {@link DeliveryHandlerServiceMethod} of a registered service instance.
     *
     * @param address service method address
     *
     * @return resolved method
     */
    DeliveryHandlerServiceMethod resolveDeliveryHandler(String address);
}
