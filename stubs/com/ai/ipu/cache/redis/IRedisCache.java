package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;

/**
 * Stand-in for ipu-cache's IRedisCache: the members this project calls.
 */
public interface IRedisCache extends ICache {

    /**
     * Removes the fields from the map kept under the key.
     *
     * @return true when something was removed
     */
    boolean delMapElement(String key, String[] fields);
}
