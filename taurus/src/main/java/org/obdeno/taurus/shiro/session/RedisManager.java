/*
 * Thin wrapper over TaurusJedisCluster with byte[] and String overloads of get, set, expire, del
 * and keys. The two-argument set calls also apply the configured expiry in seconds. The
 * three-argument set calls use the expiry passed in instead. RedisSessionDAO uses getExpire both
 * as a Redis TTL and, multiplied by 1000, as the Shiro session timeout.
 */
package org.obdeno.taurus.shiro.session;

import java.util.List;
import java.util.Set;

import org.obdeno.taurus.cache.TaurusJedisCluster;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 对Jedis client进行分装
 * <p/>
 */
public class RedisManager {
    /**
     * Expiry in seconds, taken from shiro.session.timeout with a default of 1800. If it is 0, the
     * two-argument set calls store keys with no TTL.
     */
    @Value("${shiro.session.timeout:1800}")
    private int expire = 0;
    @Autowired
    private TaurusJedisCluster taurusJedisCluster;


    /**
     * Does nothing, but RedisSessionDAO.setRedisManager calls it right after injection.
     */
    public void init() {
    }

    /**
     * get value from redis
     *
     * @param key
     * @return
     */
    protected byte[] get(byte[] key) {
        return taurusJedisCluster.get(key);
    }

    protected String get(String key) {
        return taurusJedisCluster.get(key);
    }


    /**
     * get values from redis
     *
     * @param key
     * @return
     */
    protected List<byte[]> mget(byte[]... key) {
        return taurusJedisCluster.mget(key);
    }

    /**
     * expire
     *
     * @param key
     * @param seconds
     */
    protected void expire(byte[] key, int seconds) {
        taurusJedisCluster.expire(key, seconds);
    }

    protected void expire(String key, int seconds) {
        taurusJedisCluster.expire(key, seconds);
    }

    /**
     * set
     *
     * @param key
     * @param value
     * @return
     */
    protected byte[] set(byte[] key, byte[] value) {
        // SET and EXPIRE are two separate cluster calls, so the key briefly exists without a TTL
        // in between.
        taurusJedisCluster.set(key, value);
        if (expire != 0) {
            taurusJedisCluster.expire(key, this.getExpire());
        }
        return value;
    }

    /**
     * set
     *
     * @param key
     * @param value
     * @return
     */
    protected String set(String key, String value) {
        taurusJedisCluster.set(key, value);
        if (expire != 0) {
            taurusJedisCluster.expire(key, this.getExpire());
        }
        return value;
    }

    /**
     * set with the given expire seconds
     *
     * @param key
     * @param value
     * @param expire
     * @return
     */
    protected byte[] set(byte[] key, byte[] value, int expire) {
        // The expire parameter hides the field here. A value of 0 leaves the key without a TTL.
        taurusJedisCluster.set(key, value);
        if (expire != 0) {
            taurusJedisCluster.expire(key, expire);
        }
        return value;
    }

    protected String set(String key, String value, int expire) {
        taurusJedisCluster.set(key, value);
        if (expire != 0) {
            taurusJedisCluster.expire(key, expire);
        }
        return value;
    }

    /**
     * Returns the remaining TTL in milliseconds. RedisSessionDAO.bindUserWithSession divides it by
     * 1000 to get seconds.
     */
    public Long ptll(String key) {
        return taurusJedisCluster.pttl(key);
    }

    /**
     * del
     *
     * @param key
     */
    protected void del(byte[] key) {
        taurusJedisCluster.del(key);
    }

    protected void del(String key) {
        taurusJedisCluster.del(key);
    }

    /**
     * db size
     */
    protected Long dbSize() {
        return taurusJedisCluster.dbSize();
    }

    /**
     * keys
     *
     * @param pattern
     * @return
     */
    protected Set<byte[]> keys(String pattern) {
        // Converts the pattern with the platform default charset before querying.
        return taurusJedisCluster.keys(pattern.getBytes());
    }

    public Set<String> keysByString(String pattern) {
        return taurusJedisCluster.keys(pattern);
    }

    protected int getExpire() {
        return expire;
    }

    protected void setExpire(int expire) {
        this.expire = expire;
    }


}
