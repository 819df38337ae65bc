/*
 * Contract for handling a message, handing back its reply as a Future while receiving a notice
 * handler.
 */
package com.bridalio.messaging.api;

import java.util.concurrent.Future;

public interface MessageHandler {
    Future<Message> handleMessageAndReply(Message message, NoticeHandler noticeHandler);
}
