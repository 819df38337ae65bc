/*
 * Resolver whose schema string is the fully qualified class name. Writing maps a class to its
 * name; reading loads the class by that name without initializing it. Primitives, String, arrays,
 * maps and collections get no schema.
 */
package com.bridalio.messaging.messagebody;

import com.bridalio.messaging.MessagingException;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

public class ClassNameParameterTypeResolver implements ParameterTypeResolver {
	@Override
	public Type getParameterType(String parameterSchema) {
		try {
			// Passing false loads the class without running its static initializers. An unknown
			// name becomes a MessagingException.
			return Class.forName(parameterSchema, false, ClassNameParameterTypeResolver.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new MessagingException("Invalid parameter schema [" + parameterSchema + "]", e);
		}
	}

	@Override
	public String getParameterSchema(Type parameterType) {
		// Expects a Class; any other Type implementation throws ClassCastException.
		Class parameterClass = (Class) parameterType;

		if (skipSchema(parameterClass)) {
			return null;
		}

		return parameterClass.getName();
	}

	@Override
	public String toString() {
		return "ClassNameParameterTypeResolver";
	}

	private boolean skipSchema(Class parameterClass) {
		return parameterClass.isPrimitive()
				|| parameterClass.equals(String.class)
				|| parameterClass.isArray()
				|| Map.class.isAssignableFrom(parameterClass)
				|| Collection.class.isAssignableFrom(parameterClass);
	}
}
