/*
 * Decorator that chooses the target type for a parameter, then delegates the decoding. If the
 * message carries a schema name for the parameter and the resolver maps it to a type assignable to
 * the expected one, that concrete type is used; otherwise the declared type is. This lets a
 * parameter declared as an abstract base be decoded as the subclass the sender named.
 */
package com.bridalio.messaging.messagebody;

import com.bridalio.messaging.util.Preconditions;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class SchemaHandlingParameterParser implements ParameterParser {
	private final ParameterParser parameterParser;
	private final ParameterTypeResolver parameterTypeResolver;

	public SchemaHandlingParameterParser(ParameterParser parameterParser) {
		this(parameterParser, new NoopParameterTypeResolver());
	}

	public SchemaHandlingParameterParser(ParameterParser parameterParser, ParameterTypeResolver parameterTypeResolver) {
		Preconditions.checkArgument(parameterParser != null, "'parameterParser' cannot be null");
		Preconditions.checkArgument(parameterTypeResolver != null, "'parameterTypeResolver' cannot be null");
		
		this.parameterParser = parameterParser;
		this.parameterTypeResolver = parameterTypeResolver;
	}

	@Override
	public Object parseParameter(MessageBody messageBody, String parameterName, Type expectedType) {
		Preconditions.checkArgument(messageBody != null, "'messageBody' cannot be null");
		Preconditions.checkArgument(parameterName != null, "'parameterName' cannot be null");
		Preconditions.checkArgument(expectedType != null, "'expectedType' cannot be null");
		
		if (messageBody.containsSchemaForParameter(parameterName)) {
			// Some resolvers return null for an unknown name, and NoopParameterTypeResolver always
			// does; rawClass then gives null and the expected type is used. The class-name
			// resolvers throw instead.
			Type parameterType = parameterTypeResolver.getParameterType(messageBody.getParameterSchema(parameterName));
			Class<?> parameterClass = rawClass(parameterType);
			Class<?> expectedClass = rawClass(expectedType);
			// For example, with expected type AbstractParent and a schema resolving to Child1,
			// isAssignableFrom is true, so Child1 is decoded. A schema naming an unrelated class
			// falls back to the expected type.
			boolean compatible = parameterClass != null && expectedClass != null && expectedClass.isAssignableFrom(parameterClass);

			return parameterParser.parseParameter(messageBody, parameterName, compatible ? parameterType : expectedType);
		} else {
			// we could log message body that was not resolved using schema here
			return parameterParser.parseParameter(messageBody, parameterName, expectedType);
		}
	}

	/**
	 * Reduces a Type to its raw Class: a Class is returned as is, and a parameterized type becomes
	 * its raw type. Wildcards, type variables and generic arrays give null.
	 */
	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			Type raw = ((ParameterizedType) type).getRawType();
			return raw instanceof Class ? (Class<?>) raw : null;
		}
		return null;
	}
}
