package com.ailk.org.apache.commons.lang3;

/**
 * Stand-in for wade's repackaged commons-lang3 ArrayUtils: hands on to commons-lang3.
 */
public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }
}
