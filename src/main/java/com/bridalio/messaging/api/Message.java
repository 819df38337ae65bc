/*
 * Pairs a message name with a raw byte body; the array is stored as given, not copied, so callers
 * share it.
 */
package com.bridalio.messaging.api;

public class Message {
    /**
     * The ack instance carries a one-element zero byte body, the nack instance an empty body.
     */
    public static Message SUCCESS = new Message("ack", new byte[1]);
    public static Message FAIL = new Message("nack", new byte[]{});

    private final String messageName;
    private final byte[] body;

    public Message(String messageName, byte[] body) {
        this.messageName = messageName;
        this.body = body;
    }

    public String getMessageName() {
        return messageName;
    }

    public byte[] getBody() {
        return body;
    }
}
