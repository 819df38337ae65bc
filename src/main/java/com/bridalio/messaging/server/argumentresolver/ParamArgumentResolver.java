/*
 * Resolves one @Param-annotated handler parameter. It asks the ParameterParser to take the named
 * value out of the message body and convert it to the parameter's declared type. One resolver is
 * built per parameter and reused for every message, and all three collaborators must be present at
 * construction.
 */
package com.bridalio.messaging.server.argumentresolver;

import com.bridalio.messaging.messagebody.ParameterParser;
import com.bridalio.messaging.server.InboundMessage;
import com.bridalio.messaging.server.annotation.Param;
import com.bridalio.messaging.util.Preconditions;

import java.lang.reflect.Type;

/**
 * Resolves arguments annotated with {@link com.bridalio.messaging.server.annotation.Param}.
 *
 *
 */
public class ParamArgumentResolver implements ArgumentResolver {
    private final Param paramAnnotation;
    private final Type parameterType;
    private final ParameterParser parameterParser;

    public ParamArgumentResolver(Param paramAnnotation, Type parameterType, ParameterParser parameterParser) {
        Preconditions.checkArgument(paramAnnotation != null, "'paramAnnotation' cannot be null");
        Preconditions.checkArgument(parameterType != null, "'parameterType' cannot be null");
        Preconditions.checkArgument(parameterParser != null, "'parameterParser' cannot be null");

        this.paramAnnotation = paramAnnotation;
        this.parameterType = parameterType;
        this.parameterParser = parameterParser;
    }

    @Override
    public Object resolveArgument(InboundMessage inboundMessage) {
        // The parser receives a Type rather than a Class, so parameterized declarations such as a
        // list of a given element type can be described.
        return parameterParser.parseParameter(inboundMessage.getBody(), paramAnnotation.name(), parameterType);
    }
}
