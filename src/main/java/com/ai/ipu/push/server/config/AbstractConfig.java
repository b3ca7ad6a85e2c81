/*
 * Base for configuration classes that each load one map and store it in a static registry keyed by
 * the subclass's simple name. Building a subclass runs loadConfig through the base constructor.
 * The getAttrValue overloads then read either a top-level attribute or a nested
 * name-then-attribute value, and return null when the class, name or attribute is absent.
 */
package com.ai.ipu.push.server.config;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConfig {
    /**
     * All subclasses share this map, so a second instance of the same class replaces the earlier
     * entry.
     */
    protected static final Map<String, Map<String, ?>> configsMap =
            new HashMap<>();

    /**
     * initConfig runs before the subclass constructor body, so loadConfig cannot rely on fields
     * the subclass sets there.
     */
    protected AbstractConfig() throws Exception {
        initConfig();
    }

    protected void initConfig() throws Exception {
        configsMap.put(this.getClass().getSimpleName(), loadConfig());
    }

    protected abstract Map<String, ?> loadConfig() throws Exception;

    protected static Object getAttrValue(AbstractConfig config, String attr) {
        String className = config.getClass().getSimpleName();
        Map<String, ?> configMap = configsMap.get(className);
        if (configMap == null) {
            return null;
        }
        return configMap.get(attr);
    }

    protected String getAttrValue(String attr) {
        Object result = getAttrValue(this, attr);
        if (result == null) {
            return null;
        }
        return result.toString();
    }

    protected static String getAttrValue(AbstractConfig config, String name,
            String attr) {
        String className = config.getClass().getSimpleName();
        Map<String, Map<String, ?>> configMap =
                (Map<String, Map<String, ?>>) configsMap.get(className);
        if (configMap == null) {
            return null;
        }

        Map<String, String> datas =
                (Map<String, String>) configMap.get(name);
        if (datas == null) {
            return null;
        }
        return datas.get(attr);
    }

    protected String getAttrValue(String name, String attr) {
        return getAttrValue(this, name, attr);
    }
}
