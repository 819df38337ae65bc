/*
 * Decodes one named parameter from a MessageBody into the requested type with Gson. All three
 * arguments must be non-null. A missing parameter gives null, and JSON that does not fit the type
 * becomes a MessagingException.
 */
package com.bridalio.messaging.messagebody;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.util.Preconditions;

import java.lang.reflect.Type;

public class GsonParameterParser implements ParameterParser {
	private final Gson gson;

	public GsonParameterParser() {
		this(new Gson());
	}

	public GsonParameterParser(Gson gson) {
		this.gson = gson;
	}

	@Override
	public Object parseParameter(MessageBody messageBody, String parameterName, Type expectedType) {
		Preconditions.checkArgument(messageBody != null, "'messageBody' cannot be null");
		Preconditions.checkArgument(parameterName != null, "'parameterName' cannot be null");
		Preconditions.checkArgument(expectedType != null, "'expectedType' cannot be null");
		
		// Both an absent key and a key mapped to Java null return null. A JsonNull value passes
		// this check and goes on to Gson.
		if (!messageBody.containsParameter(parameterName) || messageBody.getParameter(parameterName) == null) {
			return null;
		}

		try {
			// expectedType may be generic, such as a ParameterizedType for List<Integer>, which
			// Gson uses to build typed elements.
			return gson.fromJson(messageBody.getParameter(parameterName), expectedType);
		} catch (JsonSyntaxException e) {
			throw new MessagingException("Could not de-serialize parameter into type [" + expectedType + "]", e);
		}
	}
}
