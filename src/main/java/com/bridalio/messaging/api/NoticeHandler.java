/*
 * Callback that receives notices carried as whole Message objects.
 */
package com.bridalio.messaging.api;

public interface NoticeHandler {
    void handleNotice(Message message);
}
