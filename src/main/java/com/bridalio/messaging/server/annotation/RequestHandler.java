package com.bridalio.messaging.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods that receive message body (params),
 * process it and send the returned value back as the response.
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
