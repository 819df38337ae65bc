/*
 * Wraps a service method as a delivery handler after checking that it returns void and that every
 * parameter carries @Param. Each parameter gets a ParamArgumentResolver, kept in parameter order,
 * to turn the message into call arguments. The constructor is private, so wrap is the only way in
 * and the checks always run.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.messagebody.ParameterParser;
import com.bridalio.messaging.server.annotation.Param;
import com.bridalio.messaging.server.argumentresolver.ArgumentResolver;
import com.bridalio.messaging.server.argumentresolver.ParamArgumentResolver;
import com.bridalio.messaging.util.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeliveryHandlerServiceMethod extends ServiceMethod {

    private DeliveryHandlerServiceMethod(Object service, Method serviceMethod, List<ArgumentResolver> argumentResolvers) {
        super(service, serviceMethod, argumentResolvers);
    }

    public static DeliveryHandlerServiceMethod wrap(Object service, Method method, ParameterParser parameterParser) {
        Preconditions.checkArgument(service != null, "service cannot be null");
        Preconditions.checkArgument(method != null, "method cannot be null");
        Preconditions.checkArgument(parameterParser != null, "'parameterParser' cannot be null");
        checkDeliveryHandlerConvention(method);
        return new DeliveryHandlerServiceMethod(service, method, createArgumentResolvers(method, parameterParser));
    }

    @Override
    public String toString() {
        // This text appears in debug logs and in duplicate-binding errors.
        return String.format("DeliverHandler[%s]", serviceMethod);
    }

    private static List<ArgumentResolver> createArgumentResolvers(Method serviceMethod, ParameterParser parameterParser) {
        // Generic types keep their type arguments, so a List<String> parameter reaches its
        // resolver as List<String> rather than a raw List.
        Type[] parameterTypes = serviceMethod.getGenericParameterTypes();
        Annotation[][] parameterAnnotations = serviceMethod.getParameterAnnotations();
        List<ArgumentResolver> argumentResolvers = new ArrayList<>(parameterTypes.length);
        for (int i = 0; i < parameterTypes.length; i++) {
            Type parameterType = parameterTypes[i];
            Param paramAnnotation = findParamAnnotation(parameterAnnotations[i]);
            if (paramAnnotation == null) {
                // Fails the whole wrap; a parameter at index 1 without @Param gives the message
                // with index [1]. A method with no parameters gets an empty resolver list.
                throw new MessagingException("Broken convention: missing @Param annotation for parameter at index [" + i + "] (" + serviceMethod + ")");
            }
            argumentResolvers.add(new ParamArgumentResolver(paramAnnotation, parameterType, parameterParser));
        }
        return argumentResolvers;
    }

    private static void checkDeliveryHandlerConvention(Method method) {
        if (!methodReturnsVoid(method)) {
            throw new MessagingException("Broken convention: method [" + method + "] return type must be void");
        }
    }

}
