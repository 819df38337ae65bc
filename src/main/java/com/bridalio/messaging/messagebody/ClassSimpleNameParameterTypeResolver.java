/*
 * Resolver whose schema string is the simple class name, with every schema type expected to live
 * in one package. Reading prefixes that package, loads the class without initializing it and
 * caches the result per schema string. Writing returns getSimpleName. Primitives, String, arrays,
 * maps and collections produce no schema.
 */
package com.bridalio.messaging.messagebody;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.util.Preconditions;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ClassSimpleNameParameterTypeResolver implements ParameterTypeResolver {
	private String packageName;
	/**
	 * Thread-safe cache from simple name to loaded class. Only successful loads are stored, so a
	 * bad name is looked up again on every call.
	 */
	private final ConcurrentMap<String, Type> typeCache = new ConcurrentHashMap<>();

	public ClassSimpleNameParameterTypeResolver(String packageName) {
		Preconditions.checkArgument(packageName != null, "'packageName' cannot be null");

		this.packageName = packageName;
	}

	@Override
	public Type getParameterType(String parameterSchema) {
		// Two threads may both pass this check and load the same class. putIfAbsent keeps the
		// first result, and both then read it back from the cache.
		if (!typeCache.containsKey(parameterSchema)) {
			try {
				// For example, package a.b with schema Foo loads class a.b.Foo.
				typeCache.putIfAbsent(parameterSchema, Class.forName(packageName + "." + parameterSchema, false, ClassSimpleNameParameterTypeResolver.class.getClassLoader()));
			} catch (ClassNotFoundException e) {
				throw new MessagingException("Invalid parameter schema [" + packageName + "." + parameterSchema + "]", e);
			}
		}

		return typeCache.get(parameterSchema);
	}

	@Override
	public String getParameterSchema(Type parameterType) {
		Class parameterClass = (Class) parameterType;

		if (skipSchema(parameterClass)) {
			return null;
		}

		// Round-trips only for top-level classes in packageName: a nested class's simple name
		// leaves out its outer class, so prefixing the package would not find it.
		return parameterClass.getSimpleName();
	}

	@Override
	public String toString() {
		return "ClassSimpleNameParameterTypeResolver{" +
				"packageName='" + packageName + '\'' +
				'}';
	}

	private boolean skipSchema(Class parameterClass) {
		return parameterClass.isPrimitive()
				|| parameterClass.equals(String.class)
				|| parameterClass.isArray()
				|| Map.class.isAssignableFrom(parameterClass)
				|| Collection.class.isAssignableFrom(parameterClass);
	}
}
