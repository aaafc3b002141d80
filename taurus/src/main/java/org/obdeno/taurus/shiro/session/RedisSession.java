/*
 * A Shiro SimpleSession whose attributes live in a Redis hash at "shiro_session:<app>:<id>"
 * instead of in memory. Every attribute read or write also stores a "lastAccessTime" field and
 * resets the hash TTL to getTimeout() seconds, so any access extends the session. Expiry is
 * decided only by whether the Redis key exists, and validate, isExpired and isTimedOut all rest on
 * that check. An id must be assigned before any Redis call, because the key is built from getId().
 */
package org.obdeno.taurus.shiro.session;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.util.ThreadContext;
import org.obdeno.taurus.cache.TaurusJedisCluster;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.util.DateUtil;
import org.springframework.util.SerializationUtils;

import redis.clients.util.SafeEncoder;

/**
 * Represents a user's interaction with the system over time. If a user
 * logs into an application, their interaction is considered complete when
 * they log out of the application or the session times out due to inactivity.
 *
 */
public class RedisSession extends SimpleSession {

    private static final long serialVersionUID = -4123587447196888075L;

    static final String Create_Time = "createTime";

    /**
     * Seconds; 1800 is 30 minutes. It applies when no SecurityManager is bound to the thread or
     * the subject is not authenticated.
     */
    private static final int NotLoginSessionTimeout = 1800; // 对于没有登录的用户
    // ,使用30分钟超时

    TaurusJedisCluster taurusJedisCluster;

    public RedisSession(TaurusJedisCluster taurusJedisCluster) {
        this.taurusJedisCluster = taurusJedisCluster;
    }

    public RedisSession(TaurusJedisCluster taurusJedisCluster, String host) {
        super(host);
        this.taurusJedisCluster = taurusJedisCluster;
    }

    @Override
    public boolean isExpired() {
        // Redis does not keep empty hashes, so the session counts as expired until some attribute
        // call (which always writes lastAccessTime) has created the key.
        return !taurusJedisCluster.exists(getByteKey()); // 利用redis 的key超时机制
    }

    @Override
    public void setExpired(boolean expired) {
        if (expired) {
            // Passing false has no effect. An expired key cannot be revived this way.
            expire(); // 利用redis 的key超时机制
        }
    }

    @Override
    public void setTimeout(long timeout) {
        super.setTimeout(timeout);
        // The TTL sent to Redis is whatever getTimeout() returns, not the argument, and Redis
        // reads it as seconds.
        taurusJedisCluster.expire(getByteKey(), (int) getTimeout());
    }

    @Override
    public long getTimeout() {
        // Picks the timeout by login state. With no SecurityManager on the thread it returns 1800.
        // For an authenticated subject it returns the value stored by setTimeout. Otherwise it
        // returns 1800.
        if (ThreadContext.getSecurityManager() == null) {
            return NotLoginSessionTimeout;
        } else if (SecurityUtils.getSubject().isAuthenticated()) {
            return super.getTimeout();
        } else {
            return NotLoginSessionTimeout;
        }
    }

    /**
     * expire the session key in redis immediately
     */
    protected void expire() {
        // An EXPIRE of 0 makes Redis drop the key at once, so isExpired() becomes true afterwards.
        taurusJedisCluster.expire(getByteKey(), 0);
    }

    @Override
    public Map<Object, Object> getAttributes() {
        // The result is a fresh deserialized map that includes the "lastAccessTime" field.
        // Changing it does not write back to Redis.
        Map<byte[], byte[]> byteMap = taurusJedisCluster.hgetAll(getByteKey());
        Map<Object, Object> session = toObjectMap(byteMap);
        onAccess();
        return session;
    }

    /**
     * @param byteMap
     * @return
     * @see RedisSession#toByteMap(Map)
     */
    private Map<Object, Object> toObjectMap(Map<byte[], byte[]> byteMap) {
        // Each hash field and value is deserialized with Java serialization, the reverse of
        // toByteMap.
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (byte[] byteKey : byteMap.keySet()) {
            Object key = SerializationUtils.deserialize(byteKey);
            Object value = SerializationUtils.deserialize(byteMap.get(byteKey));
            map.put(key, value);
        }
        return map;
    }

    /**
     * @param attributes
     * @return
     * @see RedisSession#toObjectMap(Map)
     */
    private Map<byte[], byte[]> toByteMap(Map<Object, Object> attributes) {
        // Keys and values are Java-serialized so that any Serializable attribute can be stored as
        // a hash field.
        Map<byte[], byte[]> map = new HashMap<byte[], byte[]>();
        for (Object key : attributes.keySet()) {
            byte[] byteKey = SerializationUtils.serialize(key);
            byte[] byteValue = SerializationUtils.serialize(attributes.get(key));
            map.put(byteKey, byteValue);
        }
        return map;
    }

    @Override
    public void setAttributes(Map<Object, Object> attributes) {
        // HMSET only adds or overwrites fields. Fields missing from the given map stay in Redis.
        taurusJedisCluster.hmset(getByteKey(), toByteMap(attributes));
        onAccess();
    }

    @Override
    public Collection<Object> getAttributeKeys() throws InvalidSessionException {
        Set<byte[]> byteKeys = taurusJedisCluster.hkeys(getByteKey());
        Set<Object> keys = new HashSet<Object>();
        for (byte[] byteKey : byteKeys) {
            keys.add(SerializationUtils.deserialize(byteKey));
        }
        onAccess();
        return keys;
    }

    @Override
    public Object getAttribute(Object key) {
        // A missing field gives null bytes, which deserialize to null.
        byte[] byteValue = taurusJedisCluster.hget(getByteKey(),
                SerializationUtils.serialize(key));
        onAccess();
        return SerializationUtils.deserialize(byteValue);
    }

    @Override
    public void setAttribute(Object key, Object value) {
        taurusJedisCluster.hset(getByteKey(), SerializationUtils.serialize(key),
                SerializationUtils.serialize(value));

        onAccess();
    }

    @Override
    public Object removeAttribute(Object key) {
        // Reads the value before HDEL so it can be returned. This also triggers an extra onAccess.
        Object result = getAttribute(key);
        taurusJedisCluster.hdel(getByteKey(), SerializationUtils.serialize(key));
        onAccess();
        return result;
    }

    private void onAccess() {
        // Stores the formatted current time under the serialized key "lastAccessTime". It then
        // resets the TTL, so an authenticated session with timeout 1800 lives 1800 more seconds
        // after each access.
        taurusJedisCluster.hset(getByteKey(),
                SerializationUtils.serialize("lastAccessTime"),
                SerializationUtils.serialize(DateUtil.sdfTime.format(new Date())));
        taurusJedisCluster.expire(getByteKey(), (int) getTimeout());
    }

    /**
     * return last access time, or null if it can not be parsed
     *
     * @return
     */
    public Date getLastAccessTime() {
        byte[] byteValue = taurusJedisCluster.hget(getByteKey(),
                SerializationUtils.serialize("lastAccessTime"));
        // Returns null when the field is absent. On a format mismatch the stack trace is printed
        // and null is returned.
        String dateStr = (String) SerializationUtils.deserialize(byteValue);
        if (dateStr == null) {
            return null;
        }
        try {
            return DateUtil.sdfTime.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void validate() throws InvalidSessionException {
        // Only checks that the key exists. No timestamps are compared.
        if (isExpired()) {
            throw new ExpiredSessionException("session " + getId() + " timeout");
        }
    }

    @Override
    protected boolean isTimedOut() {
        return isExpired();
    }

    static String getKeyPrefix() {
        // Also used by RedisSessionDAO.getKeyPrefix's format. With app name "app" and id "abc",
        // the key is "shiro_session:app:abc".
        return "shiro_session:" + SystemManager.getAppName() + ":";
    }

    private byte[] getByteKey() {
        // SafeEncoder encodes the key as UTF-8.
        return SafeEncoder.encode(getKeyPrefix() + getId());
    }

}
