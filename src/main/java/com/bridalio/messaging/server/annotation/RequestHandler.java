package com.bridalio.messaging.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods that receive message body (params),
 * process it and send response back using a {@link com.bridalio.messaging.server.ResponseSender}.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestHandler {
    /**
     * @return message endpoint that this handler will receive
     */
    String value() default "";
}
