package com.ai.ipu.basic.instance;

/**
 * Stand-in for ipu-basic's InstanceManager.
 */
public class InstanceManager {

    /**
     * @return an instance made through the no-argument constructor
     */
    public static Object createBean(Class<?> clazz) throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
