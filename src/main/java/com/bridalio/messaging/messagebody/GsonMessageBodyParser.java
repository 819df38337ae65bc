/*
 * Parses a JSON payload into a MessageBody with Gson and turns syntax errors into
 * MessagingException. A null payload is rejected before parsing.
 */
package com.bridalio.messaging.messagebody;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.util.Preconditions;

public class GsonMessageBodyParser implements MessageBodyParser {
	private final Gson gson;

	public GsonMessageBodyParser() {
		this(new Gson());
	}

	public GsonMessageBodyParser(Gson gson) {
		this.gson = gson;
	}

	@Override
	public MessageBody parse(String payload) {
		Preconditions.checkArgument(payload != null, "'payload' cannot be null");
		
		try {
			// Gson builds the object through MessageBody's no-arg constructor, so a field absent
			// from the JSON stays an empty map.
			return gson.fromJson(payload, MessageBody.class);
		} catch (JsonSyntaxException e) {
			throw new MessagingException("Message body could not be parsed", e);
		}
	}
}
