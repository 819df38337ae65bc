/*
 * Resolver that knows no schemas: every type yields a null name and every name a null type.
 */
package com.bridalio.messaging.messagebody;

import java.lang.reflect.Type;

public class NoopParameterTypeResolver implements ParameterTypeResolver {
	@Override
	public String getParameterSchema(Type parameterType) {
		return null;
	}

	@Override
	public Type getParameterType(String parameterSchema) {
		return null;
	}
}
