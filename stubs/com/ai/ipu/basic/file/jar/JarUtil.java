package com.ai.ipu.basic.file.jar;

/**
 * Stand-in for ipu-basic's JarUtil.
 */
public class JarUtil {

    /**
     * @return where the class was loaded from; holds ".jar!" when it came from inside a jar
     */
    public static String getJarPath(Class<?> clazz) {
        return clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").getPath();
    }
}
