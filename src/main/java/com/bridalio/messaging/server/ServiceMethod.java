/*
 * Holds a service object, one of its reflected methods and an ordered list of argument resolvers.
 * invoke asks each resolver in turn for a value drawn from the inbound message, then calls the
 * method reflectively with those values. Reflection failures surface as MessagingException.
 * Equality depends only on the method and the concrete subclass, not on the service instance. The
 * static helpers serve subclasses' convention checks.
 */
package com.bridalio.messaging.server;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.server.annotation.Param;
import com.bridalio.messaging.server.argumentresolver.ArgumentResolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a handler method of a particular service object.
 *
 * It uses {@link Method#invoke(Object, Object...)} to execute the actual code.
 */
public abstract class ServiceMethod {

    protected final Object service;

    protected final Method serviceMethod;

    /**
     * Positional: the i-th resolver supplies the method's i-th argument, so its size and order
     * must match the parameter list.
     */
    protected final List<ArgumentResolver> argumentResolvers;

    protected ServiceMethod(Object service, Method serviceMethod, List<ArgumentResolver> argumentResolvers) {
        this.service = service;
        this.serviceMethod = serviceMethod;
        this.argumentResolvers = argumentResolvers;
    }

    /**
     * Invokes the service method with arguments resolved from given inbound message.
     *
     * @param inboundMessage inbound message representation
     */
    public Object invoke(InboundMessage inboundMessage) {
        List<Object> resolvedArguments = new ArrayList<>(argumentResolvers.size());
        for (ArgumentResolver argumentResolver : argumentResolvers) {
            resolvedArguments.add(argumentResolver.resolveArgument(inboundMessage));
        }

        return safeInvokeServiceMethod(resolvedArguments.toArray(new Object[argumentResolvers.size()]));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceMethod that = (ServiceMethod) o;

        // Two wrappers of the same Method around different service instances count as equal.
        return serviceMethod.equals(that.serviceMethod);
    }

    @Override
    public int hashCode() {
        return serviceMethod.hashCode();
    }

    protected static Param findParamAnnotation(Annotation[] parameterAnnotations) {
        for (Annotation parameterAnnotation : parameterAnnotations) {
            if (parameterAnnotation.annotationType().equals(Param.class)) {
                return (Param) parameterAnnotation;
            }
        }

        return null;
    }

    protected static boolean methodReturnsVoid(Method method) {
        // Void.TYPE is primitive void, so a method declared to return boxed Void does not count.
        return method.getReturnType().equals(Void.TYPE);
    }

    private Object safeInvokeServiceMethod(Object[] resolvedArguments) {
        try {
            return serviceMethod.invoke(service, resolvedArguments);
        } catch (IllegalAccessException e) {
            throw new MessagingException("Service method [" + serviceMethod + "] is not accessible", e);
        } catch (InvocationTargetException e) {
            throw new MessagingException("Service method [" + serviceMethod + "] invocation failed", e);
        }
    }
}
