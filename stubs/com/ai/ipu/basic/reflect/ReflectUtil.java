package com.ai.ipu.basic.reflect;

import org.apache.commons.lang3.reflect.ConstructorUtils;

/**
 * Stand-in for ipu-basic's ReflectUtil: hands on to commons-lang3.
 */
public class ReflectUtil {

    /**
     * @return an instance made through the constructor that takes these arguments, primitive parameters included
     */
    public static Object newInstance(Class<?> clazz, Object[] args) throws Exception {
        return ConstructorUtils.invokeConstructor(clazz, args);
    }
}
