/*
 * Holds the settings for one startup-loaded cache entry: the business type and key that form the
 * cache key, the entity class to query, an optional query parameter, sort orders and an expiry in
 * seconds. EntityCacheBooter reads these fields to delete and then reload each entry.
 */
package org.obdeno.taurus.cache;

import java.util.ArrayList;
import java.util.List;

import org.obdeno.taurus.dao.Order;

public class CacheItem
{
    private String         key;
    private String         bizType;
    private Class<?>       entityClazz;
    private int            timeoutSeconds;

    /**
     * Created here and exposed only through getOrders, so callers add orders to the returned list
     * rather than replacing it.
     */
    private List<Order>    orders = new ArrayList<>();
    /**
     * When left null, EntityCacheBooter uses a new instance of entityClazz as the query parameter.
     */
    private Object         param;

    public Object getParam()
    {
        return param;
    }

    public void setParam(Object param)
    {
        this.param = param;
    }

    public int getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }

    public CacheItem()
    {
    }

    /**
     * Note that bizType comes before key, the reverse of the field order.
     */
    public CacheItem(String bizType, String key, Class<?> entityClazz, int timeoutSeconds)
    {
        this.key = key;
        this.bizType = bizType;
        this.entityClazz = entityClazz;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getBizType()
    {
        return bizType;
    }

    public void setBizType(String bizType)
    {
        this.bizType = bizType;
    }

    public Class<?> getEntityClazz()
    {
        return entityClazz;
    }

    public void setEntityClazz(Class<?> entityClazz)
    {
        this.entityClazz = entityClazz;
    }

    public List<Order> getOrders()
    {
        return orders;
    }
}
