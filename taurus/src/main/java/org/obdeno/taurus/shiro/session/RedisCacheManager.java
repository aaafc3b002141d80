/*
 * Hands out one SessionAuthorizationCache per cache name, creating it on first request and reusing
 * it afterwards. That cache keeps its entries in the current subject's session, so these instances
 * hold no data of their own.
 */
package org.obdeno.taurus.shiro.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis缓存管理器
 *
 */
public class RedisCacheManager implements CacheManager {
    private final static Logger Logger = LoggerFactory.getLogger(RedisCacheManager.class);
    private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<>();

    @Override
    public <K, V> Cache<K, V> getCache(String name) throws CacheException {
        Logger.debug("获取名称为: " + name + " 的RedisCache实例");

        Cache<K, V> c = caches.get(name);

        if (c == null) {
            c = new SessionAuthorizationCache<K, V>();
            caches.put(name, c);
        }

        return c;
    }
}
