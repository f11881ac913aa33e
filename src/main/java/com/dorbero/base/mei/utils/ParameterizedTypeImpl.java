/*
 * Describes a generic type such as List of Item at run time by handing back the raw class and
 * argument types it was built with, so a reflection-based parser can read element types that
 * compile-time erasure removed.
 */
package com.dorbero.base.mei.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A generic type built at run time, e.g. List of clazz, for Gson. It has no owner type.
 */
public class ParameterizedTypeImpl implements ParameterizedType {
    private final Class<?> rawType;
    private final Type[] typeArguments;

    public ParameterizedTypeImpl(Class<?> rawType, Type[] typeArguments) {
        this.rawType = rawType;
        // The array is kept and returned as is, so changing it afterwards changes the type.
        this.typeArguments = typeArguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
