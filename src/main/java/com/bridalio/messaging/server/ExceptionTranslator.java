package com.bridalio.messaging.server;

import com.bridalio.messaging.util.Preconditions;

/**
 * Translates exceptions to messages sent to clients.
 * <p>
 * Default implementations maps any exception to a {@code SERVER_ERROR} err message.
 */
public interface ExceptionTranslator {

    ErrorMessage translate(Exception e);

    /**
     * Both fields are required non-null, because they become the error code and the "error" body
     * entry of the reply.
     */
    class ErrorMessage {

        private final String errorCode;

        private final String errorMessage;

        public ErrorMessage(String errorCode, String errorMessage) {
            Preconditions.checkArgument(errorCode != null, "'errorCode' cannot be null");
            Preconditions.checkArgument(errorMessage != null, "'errorMessage' cannot be null");
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

}
