/*
 * Serializes a map of named parameters into the JSON form of MessageBody. The body map holds each
 * value as a Gson tree; the schema map names the runtime class of each value the resolver
 * recognizes. With the default resolver the schema map stays empty. GsonMessageBodyParser reads
 * the same shape back.
 */
package com.bridalio.messaging.messagebody;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.bridalio.messaging.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class GsonMessageBodyWriter implements MessageBodyWriter {
	private final Gson gson;
	private final ParameterTypeResolver parameterSchemaResolver;

	public GsonMessageBodyWriter() {
		this(new Gson(), new NoopParameterTypeResolver());
	}

	public GsonMessageBodyWriter(Gson gson) {
		// Only this constructor replaces a null Gson with a default instance; the others store
		// what they are given.
		this(gson != null ? gson : new Gson(), new NoopParameterTypeResolver());
	}

	public GsonMessageBodyWriter(ParameterTypeResolver parameterSchemaResolver) {
		this(new Gson(), parameterSchemaResolver);
	}

	public GsonMessageBodyWriter(Gson gson, ParameterTypeResolver parameterSchemaResolver) {
		this.gson = gson;
		this.parameterSchemaResolver = parameterSchemaResolver;
	}

	@Override
	public String write(Map<String, Object> parameters) {
		Preconditions.checkArgument(parameters != null, "'parameters' cannot be null");
		
		Map<String, String> schema = schema(parameters);
		Map<String, JsonElement> body = body(parameters);

		return gson.toJson(new MessageBody(schema, body));
	}

	private Map<String, String> schema(Map<String, Object> parameters) {
		Map<String, String> schema = new HashMap<>();

		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			// A null value gets no schema entry but still gets a body entry.
			if (parameter.getValue() != null) {
				// Uses the runtime class, so a Child1 passed where AbstractParent is declared is
				// named as Child1.
				String parameterSchema = parameterSchemaResolver.getParameterSchema(parameter.getValue().getClass());
				if (parameterSchema != null) {
					schema.put(parameter.getKey(), parameterSchema);
				}
			}
		}

		return schema;
	}

	private Map<String, JsonElement> body(Map<String, Object> parameters) {
		Map<String, JsonElement> body = new HashMap<>();

		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			// toJsonTree turns a null value into JsonNull, so every key is put into the body map.
			body.put(parameter.getKey(), gson.toJsonTree(parameter.getValue()));
		}
		return body;
	}
}
