package com.bridalio.messaging.server;

public class DefaultExceptionTranslator implements ExceptionTranslator {

    @Override
    public ErrorMessage translate(Exception e) {
        // ErrorMessage rejects a null message, so an exception whose getMessage() is null makes
        // this throw instead of translating.
        return new ErrorMessage("SERVER_ERROR", e.getMessage());
    }
}
