package org.obdeno.taurus.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * In CacheServiceImpl every instanceName and id pair is stored under
 * Cache.getCacheKey(instanceName, id), that is "instanceName:id", or just id when instanceName is
 * empty. A null value from a loader is never stored.
 */
public interface CacheService
{
    /**
     * 从缓存得到字符串。
     * @param instanceName 参数实例名
     * @param id 此类型下的参数
     * @param dbQuery 缓存没有命中的时候，从此处load数据
     * @param expireTime 缓存失效时间(秒)
     * @return
     */
    String getString(String instanceName, String id, Callable<String> dbQuery, int expireTime);

    /**
     * 从缓存得到字符串。
     * @param instanceName 参数实例名
     * @param id 此类型下的参数
     * @return
     */
    String getString(String instanceName, String id);

    /**
     * 从缓存得到字节数组。
     * @param instanceName 参数实例名
     * @param id 此类型下的参数
     * @param dbQuery 缓存没有命中的时候，从此处load数据
     * @param expireTime 缓存失效时间(秒)
     * @return
     */
    byte[] getData(String instanceName, String id, Callable<byte[]> dbQuery, int expireTime);

    /**
     * 从缓存得到字节数组。
     * @param instanceName 参数实例名
     * @param id 此类型下的参数
     * @return
     */
    byte[] getData(String instanceName, String id);

    /**
     * 获取缓存
     * @param outClass 返回值类型
     * @param instanceName 实例名
     * @param id 此类型下的参数
     * @param dbQuery 缓存没有命中的时候，从此处load数据
     * @param expireTime 缓存失效时间(秒)
     * @return
     */
    <T> T getObject(Class<T> outClass, String instanceName, String id, Callable<T> dbQuery, int expireTime);

    /**
     * 获取缓存对象。
     * @param outClass 返回值类型
     * @param instanceName 实例名
     * @param id 此类型下的参数
     * @return
     */
    <T> T getObject(Class<T> outClass, String instanceName, String id);

    /**
     * 以实例名+主键id存入对象。<br>
     * <b>注意：<br>
     * 1 更新缓存的时候，要整体更新此对象。 <br>
     * 2 对象里的更新，不会影响到缓存里的数据。 <br>
     * </b>
     * @param instanceName
     * @param id
     * @param obj
     * @param expireTime
     */
    void set(String instanceName, String id, Object obj, int expireTime);

    /**
     * 删除实例名+主键id所映射的缓存内容
     * @param instanceName 实例名
     * @param id 缓存id
     */
    void del(String instanceName, String id);

    /**
     * 根据key的前缀删除对应的内容。本方法慎用，可以严重影响系统稳定性。请先联系首席架构师后再使用
     * @param instanceName
     * @param likeKey
     */
    void delKeys(String instanceName, String likeKey);

    /**
     * redis发送广播
     * @param channel
     * @param msg
     */
    void publish(String channel, String msg);

    /**
     * 根据主键id(不能为空)，查询以此id打头的key共有多少个
     * @param instanceName 实例名
     * @param id key的前缀主键id（此id只用到缓存名字上，不用来查库）
     * @return
     */
    long countSubKeys(String instanceName, String id);

    /**
     * In CacheServiceImpl the hash key is Cache.getCacheKey(k, field). field_k and k_k name
     * entries inside that hash.
     */
    void hset(String k, String field, String field_k, String value);

    String hget(String k, String field, String k_k);

    Map<String, String> hgetAll(String k, String field);

    void hdel(String k, String field, List<String> k_k);

    /**
     * 把map保存到缓存中
     * @param k 缓存key 的前缀
     * @param field 具体的key值
     * @param value map对象集合
     */
    void hmset(String k, String field, Map<String, String> value);

    /**
     * In CacheServiceImpl a null or negative seconds value is sent as 0.
     */
    void expire(String k, String field, Integer seconds);

    /**
     * In CacheServiceImpl missing entries are dropped, so the result can be shorter than k_k and
     * positions need not line up.
     */
    List<String> mhget(String k, String field, List<String> k_k);
}
