package com.bridalio.messaging.server;

/**
 * Interface which is understood by request handler methods to allow them to send messages
 * before they return.
 * Request handler can have any number of arguments of this type, they will be substituted by actual implementations in the right places.
 *
 * @see com.bridalio.messaging.server.argumentresolver.NoticeSenderArgumentResolver
 */
public interface NoticeSender {

    /**
     * Sends given object as a notice.
     *
     * @param noticeData an object to send
     */
    void sendNotice(Object noticeData);
}
