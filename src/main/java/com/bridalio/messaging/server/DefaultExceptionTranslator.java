package com.bridalio.messaging.server;

public class DefaultExceptionTranslator implements ExceptionTranslator {

    @Override
    public ErrorMessage translate(Exception e) {
        // ErrorMessage rejects a null message, so an exception without one is named by toString().
        return new ErrorMessage("SERVER_ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
    }
}
