package com.ai.ipu.cache;

/**
 * Stand-in for ipu-cache's ICache: the members this project calls.
 */
public interface ICache {

    void put(String key, Object value);

    Object get(String key);

    void remove(String key);
}
