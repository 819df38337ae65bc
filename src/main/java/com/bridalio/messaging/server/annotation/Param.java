package com.bridalio.messaging.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks method's parameter that represent message parameters that must be parsed with {@link
 * com.bridalio.messaging.messagebody.ParameterParser}
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    /**
     * @return name of the parameter in message
     */
    String name();
}
