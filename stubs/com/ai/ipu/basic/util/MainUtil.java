package com.ai.ipu.basic.util;

/**
 * Stand-in for ipu-basic's MainUtil: keeps the class that started the program.
 */
public class MainUtil {
    private static Class<?> mainClass;

    public static void saveMainClass(Class<?> clazz) {
        mainClass = clazz;
    }

    public static Class<?> takeMainClass() {
        return mainClass;
    }
}
