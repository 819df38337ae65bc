package com.bridalio.messaging;

/**
 * Unchecked failure of the messaging library: bad conventions, unparsable bodies and error replies.
 */
public class MessagingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
