/*
 * Decodes one named parameter from a MessageBody into a requested type.
 */
package com.bridalio.messaging.messagebody;

import java.lang.reflect.Type;

public interface ParameterParser {
	Object parseParameter(MessageBody messageBody, String parameterName, Type expectedType);
}
