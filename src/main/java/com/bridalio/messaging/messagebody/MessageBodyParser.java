/*
 * Turns a raw payload string into a MessageBody.
 */
package com.bridalio.messaging.messagebody;

public interface MessageBodyParser {
	MessageBody parse(String payload);
}
