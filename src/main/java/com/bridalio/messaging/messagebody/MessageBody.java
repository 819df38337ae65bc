/*
 * Parsed message payload: a schema map from parameter name to type name, and a body map from
 * parameter name to JSON value. The two maps are independent, so a parameter can have a value
 * without a schema entry.
 */
package com.bridalio.messaging.messagebody;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

public class MessageBody {
	/**
	 * Both maps are kept exactly as passed in, not copied.
	 */
	private final Map<String, String> schema;
	private final Map<String, JsonElement> body;

	public MessageBody() {
		this(new HashMap<String, String>(), new HashMap<String, JsonElement>());
	}

	public MessageBody(Map<String, String> schema, Map<String, JsonElement> body) {
		this.schema = schema;
		this.body = body;
	}

	public boolean containsSchemaForParameter(String parameterName) {
		return schema.containsKey(parameterName);
	}

	public String getParameterSchema(String parameterName) {
		return schema.get(parameterName);
	}

	public boolean containsParameter(String parameterName) {
		return body.containsKey(parameterName);
	}

	public JsonElement getParameter(String parameterName) {
		return body.get(parameterName);
	}
}
