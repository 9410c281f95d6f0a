/*
 * Treats a null array and a zero-length array alike as empty.
 */
package com.brinofen.msdk.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] objs) {
        return objs == null || objs.length == 0;
    }
}
