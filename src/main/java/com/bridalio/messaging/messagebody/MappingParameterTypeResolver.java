/*
 * Resolver backed by an explicit map from schema name to type, plus a reverse map built once in
 * the constructor for writing. Unknown names and types resolve to null, so those values are
 * written without a schema.
 */
package com.bridalio.messaging.messagebody;

import com.bridalio.messaging.util.Preconditions;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MappingParameterTypeResolver implements ParameterTypeResolver {
	private final Map<String, ? extends Type> mapping;
	private final Map<? extends Type, String> reverseMapping;

	public MappingParameterTypeResolver(Map<String, ? extends Type> mapping) {
		Preconditions.checkArgument(mapping != null, "'mapping' cannot be null");
		this.mapping = mapping;
		// The forward map is stored by reference but the reverse map is a snapshot, so later
		// changes to the given map affect getParameterType but not getParameterSchema.
		this.reverseMapping = reverse(mapping);
	}

	@Override
	public Type getParameterType(String parameterSchema) {
		return mapping.get(parameterSchema);
	}

	@Override
	public String getParameterSchema(Type parameterType) {
		// Lookup uses exact type equality, so a subclass of a registered class gets no schema
		// name.
		return reverseMapping.get(parameterType);
	}

	@Override
	public String toString() {
		return "MappingParameterTypeResolver{" +
				"mapping=" + mapping +
				'}';
	}

	private <K, V> Map<V, K> reverse(Map<K, V> mapping) {
		Map<V, K> reverseMapping = new HashMap<V, K>();

		for (Map.Entry<K, V> schemaMapping : mapping.entrySet()) {
			// If two names map to the same type, whichever is iterated last wins, and HashMap
			// iteration order is unspecified.
			reverseMapping.put(schemaMapping.getValue(), schemaMapping.getKey());
		}

		return reverseMapping;
	}
}
