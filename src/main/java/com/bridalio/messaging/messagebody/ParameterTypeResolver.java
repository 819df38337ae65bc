/*
 * Two-way mapping between a schema string carried in messages and a Java type.
 */
package com.bridalio.messaging.messagebody;

import java.lang.reflect.Type;

public interface ParameterTypeResolver {
	Type getParameterType(String parameterSchema);

	String getParameterSchema(Type parameterType);
}
