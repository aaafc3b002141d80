/*
 * Preloads cache entries at startup. run takes the items the subclass lists in getCacheList,
 * deletes each item's existing entry, then calls DBEntityCacheHelper.getList with the item's type,
 * key, entity class, parameter, orders and timeout. Each item is handled inside its own try block,
 * so a failing item is logged and the remaining items still load.
 */
package org.obdeno.taurus.cache;

import java.util.List;

import org.obdeno.taurus.system.ResourceBooter;
import org.obdeno.taurus.util.DBEntityCacheHelper;
import org.obdeno.taurus.util.SpringContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 在启动的时候，load相关对象 */
public abstract class EntityCacheBooter extends ResourceBooter
{
    private static final Logger Logger     = LoggerFactory.getLogger(EntityCacheBooter.class);

    @Override
    protected void run()
    {
        List<CacheItem> list = getCacheList();
        CacheService cacheService = SpringContextHelper.getBean(CacheService.class);

        if (list != null && !list.isEmpty())
        {
            for (CacheItem item : list)
            {
                try
                {
                    Logger.info("init loading cache for " + item.getClass() + " as key=" + item.getBizType() + ":"
                        + item.getKey());
                    Object param = item.getParam();
                    if (param == null)
                    {
                        // newInstance needs an accessible no-argument constructor; if it fails,
                        // the catch below skips only this item.
                        param = item.getEntityClazz().newInstance();
                    }
                    // Removes any earlier value under bizType:key before getList runs for this
                    // item.
                    cacheService.del(item.getBizType(), item.getKey());
                    DBEntityCacheHelper.getList(item.getBizType(), item.getKey(), item.getEntityClazz(), param,
                        item.getOrders(), item.getTimeoutSeconds());
                }
                catch (Exception e)
                {
                    Logger.warn("init cache failed", e);
                }
            }
        }
    }

    /**
     * 子类需要实现的方法，返回子类里需要缓存的对象列表
     * @return
     */
    public abstract List<CacheItem> getCacheList();
}
