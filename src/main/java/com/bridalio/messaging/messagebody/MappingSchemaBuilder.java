/*
 * Fluent builder that collects name-to-class registrations, given in either argument order, into
 * one mutable map.
 */
package com.bridalio.messaging.messagebody;

import com.bridalio.messaging.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Build a schema that contains mapping from raw schema name to class type
 */
public class MappingSchemaBuilder {
	private Map<String, Class> schemaMap = new HashMap<String, Class>();

	public MappingSchemaBuilder register(String schema, Class type) {
		Preconditions.checkArgument(schema != null, "'schema' cannot be null");
		Preconditions.checkArgument(type != null, "'type' cannot be null");
		
		// Registering a name again replaces its class. One class may be registered under several
		// names.
		schemaMap.put(schema, type);
		return this;
	}

	public MappingSchemaBuilder register(Class type, String schema) {
		Preconditions.checkArgument(schema != null, "'schema' cannot be null");
		Preconditions.checkArgument(type != null, "'type' cannot be null");
		
		schemaMap.put(schema, type);
		return this;
	}

	/**
	 * Returns the live map, so later register calls still change a map already handed out.
	 */
	public Map<String, Class> getSchema() {
		return schemaMap;
	}
}
