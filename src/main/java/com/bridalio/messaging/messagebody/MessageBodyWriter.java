/*
 * Turns named parameter values into a payload string for sending.
 */
package com.bridalio.messaging.messagebody;

import java.util.Map;

public interface MessageBodyWriter {
	String write(Map<String, Object> parameters);
}
