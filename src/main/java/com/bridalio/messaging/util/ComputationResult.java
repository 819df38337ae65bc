/*
 * Holds either a computed value or a runtime exception caught earlier; get() returns the value for
 * Success, while for Failure it rethrows the same exception object on every call, so callers can
 * test isFailure() first instead of catching.
 */
package com.bridalio.messaging.util;

/**
 * Outcome of a computation: a value, or a failure that get() throws.
 */
public abstract class ComputationResult<T> {

    public abstract T get();

    public abstract boolean isFailure();

    public static class Success<T> extends ComputationResult<T> {
        private final T value;

        public Success(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public boolean isFailure() {
            return false;
        }
    }

    public static class Failure<T> extends ComputationResult<T> {
        private final RuntimeException exception;

        public Failure(RuntimeException exception) {
            this.exception = exception;
        }

        @Override
        public T get() {
            throw exception;
        }

        @Override
        public boolean isFailure() {
            return true;
        }
    }
}
