package com.ai.ipu.basic.file;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ResourceBundle;

/**
 * Stand-in for ipu-basic's ResourceBundleUtil: sets each static field named by a key of the bundle.
 */
public class ResourceBundleUtil {

    /**
     * @throws java.util.MissingResourceException when the bundle is absent
     */
    public static void initialize(String baseName, Class<?> clazz) throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle(baseName);
        for (String key : bundle.keySet()) {
            Field field;
            try {
                field = clazz.getDeclaredField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, bundle.getString(key).trim());
            }
        }
    }
}
