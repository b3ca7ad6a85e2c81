package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.IRedisCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for ipu-cache's CacheFactory: one in-memory cache per name, in place of the
 * Redis and memcached servers that the maker's cache library talks to.
 */
public class CacheFactory {

    public enum CacheType {
        redis, wadeMem
    }

    private static final ConcurrentMap<String, MemoryCache> caches = new ConcurrentHashMap<String, MemoryCache>();

    public static ICache getCache(CacheType type, String name) {
        return getCache(name);
    }

    public static ICache getCache(String name) {
        caches.putIfAbsent(name, new MemoryCache());
        return caches.get(name);
    }

    /**
     * @return true when a cache of that name is already kept
     */
    public static boolean isIpuCache(String name) {
        return caches.containsKey(name);
    }

    private static class MemoryCache implements IRedisCache {
        private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<String, Object>();

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public Object get(String key) {
            return values.get(key);
        }

        public void remove(String key) {
            values.remove(key);
        }

        public boolean delMapElement(String key, String[] fields) {
            Object map = values.get(key);
            boolean removed = false;
            if (map instanceof Map) {
                for (String field : fields) {
                    removed |= ((Map<?, ?>) map).remove(field) != null;
                }
            }
            return removed;
        }
    }
}
