/*
 * A Shiro Cache that keeps all its entries in one HashMap, stored as the "cache" attribute of the
 * current subject's session. Every instance uses that same attribute, so all cache names share one
 * map per session. Each operation fetches the map again. Changes are written back with
 * setAttribute, because with RedisSession the attribute comes back as a deserialized copy.
 */
package org.obdeno.taurus.shiro.session;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Session 保存授权信息的缓存实现
 *
 */
@SuppressWarnings("unchecked")
public class SessionAuthorizationCache<K, V> implements Cache<K, V> {

    private final static Logger Logger = LoggerFactory
            .getLogger(SessionAuthorizationCache.class);

    private final static String Key_In_Session = "cache";

    @Override
    public V get(K key) throws CacheException {
        // Subject.getSession() creates a session if the subject has none, so even a read can start
        // a session.
        Session session = SecurityUtils.getSubject().getSession();
        Map<K, V> cache = (Map<K, V>) session.getAttribute(Key_In_Session);
        if (cache == null) {
            return null;
        }
        return cache.get(key);
    }

    @Override
    public V put(K key, V value) throws CacheException {
        Session session = SecurityUtils.getSubject().getSession();
        Map<K, V> map = (Map<K, V>) session.getAttribute(Key_In_Session);
        if (map == null) {
            map = new HashMap<K, V>();
        }
        map.put(key, value);
        // Writing the map back is what persists the change. Changing the fetched map alone would
        // be lost with a copying session.
        session.setAttribute(Key_In_Session, map);
        return value;
    }

    @Override
    public V remove(K key) throws CacheException {
        Session session = SecurityUtils.getSubject().getSession();
        Map<K, V> map = (Map<K, V>) session.getAttribute(Key_In_Session);
        V obj = null;
        if(map!=null){
            obj = map.remove(key);
            // Writes back even when the key was absent.
            session.setAttribute(Key_In_Session, map);
        }
        return obj;
    }

    @Override
    public void clear() throws CacheException {
        Session session = SecurityUtils.getSubject().getSession();
        // Removes the whole map in one step. A later put starts a new empty map.
        session.removeAttribute(Key_In_Session);
    }

    @Override
    public int size() {
        Session session = SecurityUtils.getSubject().getSession();
        Map<K, V> map = (Map<K, V>) session.getAttribute(Key_In_Session);
        if (map != null) {
            return map.size();
        }
        return 0;
    }

    @Override
    public Set<K> keys() {
        Session session = SecurityUtils.getSubject().getSession();
        Map<K, V> map = (Map<K, V>) session.getAttribute(Key_In_Session);
        if (map == null) {
            return Collections.emptySet();
        }
        // Returns a view of the fetched map. With RedisSession that map is a copy, so changes to
        // the returned set are not stored.
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        Session session = SecurityUtils.getSubject().getSession();
        Map<K, V> map = (Map<K, V>) session.getAttribute(Key_In_Session);
        if (map == null) {
            return Collections.emptyList();
        }
        return map.values();
    }

}
