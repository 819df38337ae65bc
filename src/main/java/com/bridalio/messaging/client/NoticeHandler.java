/*
 * Generic callback receiving one notice value of type T per call.
 */
package com.bridalio.messaging.client;

public interface NoticeHandler<T> {
    void handleNotice(T notice);
}
