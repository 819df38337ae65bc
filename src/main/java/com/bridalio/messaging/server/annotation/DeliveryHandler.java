package com.bridalio.messaging.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods that receive message body (params) that do not expect a response.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DeliveryHandler {
    /**
     * @return message endpoint that this handler will receive
     */
    String value() default "";
}
