/*
 * Offers a static emptiness test for lists that accepts null without throwing.
 */
package com.dorbero.base.mei.utils;

import java.util.List;

public class ListUtils {

    /**
     * True for null or empty.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
