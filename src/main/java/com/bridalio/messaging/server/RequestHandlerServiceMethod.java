package com.bridalio.messaging.server;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.messagebody.MessageBodyWriter;
import com.bridalio.messaging.messagebody.ParameterParser;
import com.bridalio.messaging.server.annotation.Param;
import com.bridalio.messaging.server.argumentresolver.ArgumentResolver;
import com.bridalio.messaging.server.argumentresolver.NoticeSenderArgumentResolver;
import com.bridalio.messaging.server.argumentresolver.ParamArgumentResolver;
import com.bridalio.messaging.util.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a request handler method of a particular service object, which will be called to handle incoming requests
 * and whose return value is sent back to the caller.
 *
 * It uses {@link Method#invoke(Object, Object...)} to execute the actual code.
 */
public class RequestHandlerServiceMethod extends ServiceMethod {

    private RequestHandlerServiceMethod(Object service, Method serviceMethod, List<ArgumentResolver> argumentResolvers) {
        super(service, serviceMethod, argumentResolvers);
    }

    /**
     * Factory method to create an instance of this class and perform initial validation & setup.
     *
     * @param service actual service instance which will receive the method call
     * @param method service method which is to be performed
     * @param parameterParser parser to be used to handle the method parameters,
     *                        possibly wrapped with a {@link com.bridalio.messaging.messagebody.SchemaHandlingParameterParser}
     * @throws MessagingException when the service method or its parameters are annotated incorrectly
     * @throws IllegalArgumentException when parameters of this method are null
     */
    public static RequestHandlerServiceMethod wrap(Object service, Method method, ParameterParser parameterParser, MessageBodyWriter messageBodyWriter) {
        Preconditions.checkArgument(service != null, "'service' cannot be null");
        Preconditions.checkArgument(method != null, "'method' cannot be null");
        // messageBodyWriter is not checked.
        Preconditions.checkArgument(parameterParser != null, "'parameterParser' cannot be null");

        // Convention is checked before argument resolvers are built, so a void method fails before
        // its parameter annotations are examined.
        checkRequestHandlerConvention(method);
        return new RequestHandlerServiceMethod(service, method, createArgumentResolvers(method, parameterParser, messageBodyWriter));
    }


    @Override
    public String toString() {
        return String.format("RequestHandler[%s]", serviceMethod);
    }

    /**
     * Builds one resolver per parameter, in declaration order, so index i of the list feeds
     * argument i of the call.
     */
    private static List<ArgumentResolver> createArgumentResolvers(Method serviceMethod, ParameterParser parameterParser, MessageBodyWriter messageBodyWriter) {
        Type[] parameterTypes = serviceMethod.getGenericParameterTypes();
        Annotation[][] parameterAnnotations = serviceMethod.getParameterAnnotations();

        List<ArgumentResolver> argumentResolvers = new ArrayList<>(parameterTypes.length);

        for (int i = 0; i < parameterTypes.length; i++) {
            Type parameterType = parameterTypes[i];
            Param paramAnnotation = findParamAnnotation(parameterAnnotations[i]);

            // Matched by exact type, so a NoticeSender parameter needs no @Param and any number of
            // them may appear.
            if (parameterType.equals(NoticeSender.class)) {
                argumentResolvers.add(new NoticeSenderArgumentResolver(messageBodyWriter));
            } else {
                // Every other parameter must carry @Param, otherwise wrapping fails with the
                // offending index.
                if (paramAnnotation == null) {
                    throw new MessagingException("Broken convention: missing @Param annotation for parameter at index [" + i + "] (" + serviceMethod + ")");
                }

                argumentResolvers.add(new ParamArgumentResolver(paramAnnotation, parameterType, parameterParser));
            }
        }

        return argumentResolvers;
    }

    /**
     * Request handlers must return a value because it becomes the reply body.
     */
    private static void checkRequestHandlerConvention(Method method) {
        if (methodReturnsVoid(method)) {
            throw new MessagingException("Broken convention: method [" + method + "] return type must not be void");
        }
    }
}
