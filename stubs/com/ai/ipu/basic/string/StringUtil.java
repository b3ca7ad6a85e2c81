package com.ai.ipu.basic.string;

/**
 * Stand-in for ipu-basic's StringUtil.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
