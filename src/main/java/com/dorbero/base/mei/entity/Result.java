/*
 * Carries one page's payload in a single public field, data.
 */
package com.dorbero.base.mei.entity;

/**
 * One page's result.
 */
public class Result<T> {
    public T data;
}
