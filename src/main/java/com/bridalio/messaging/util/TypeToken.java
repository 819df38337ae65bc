/*
 * Captures a type argument at runtime. It takes it either from the declared superclass of an
 * anonymous subclass or directly from a Class through of.
 */
package com.bridalio.messaging.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Small abstraction for getting type parameter of a generic type.
 *
 *
 */
public abstract class TypeToken<T> {

    private final Type actualType;

    protected TypeToken() {
        this.actualType = capture();
    }

    private TypeToken(Type actualType) {
        this.actualType = actualType;
    }

    public static <T> TypeToken<T> of(Class<T> type) {
        Preconditions.checkArgument(type != null, "'type' cannot be null");
        return new SimpleTypeToken<>(type);
    }

    private Type capture() {
        Type superclass = getClass().getGenericSuperclass();
        // For new TypeToken<List<String>>() {} the superclass is TypeToken<List<String>>, so
        // List<String> is captured. A subclass that extends TypeToken without a type argument
        // fails this check.
        Preconditions.checkArgument(superclass instanceof ParameterizedType, superclass + " isn't parametrized");
        return ((ParameterizedType)superclass).getActualTypeArguments()[0];
    }

    public Type getActualType() {
        return actualType;
    }

    private static class SimpleTypeToken<T> extends TypeToken<T> {
        private SimpleTypeToken(Type actualType) {
            super(actualType);
        }
    }
}
