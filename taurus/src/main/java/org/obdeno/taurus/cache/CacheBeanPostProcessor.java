/*
 * Replaces Spring beans with caching proxies after initialization, but only when cache.enable is
 * true. Each initialized bean goes with the injected CacheService to InnerCacheUtil.tryCacheProxy.
 * A different returned object is logged and replaces the bean; otherwise the original bean is
 * kept.
 */
package org.obdeno.taurus.cache;

import org.obdeno.taurus.common.log.LogHelper;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class CacheBeanPostProcessor implements BeanPostProcessor
{
    private LogHelper logger        = LogHelper.getLogger(CacheBeanPostProcessor.class);

    /**
     * Defaults to false, so beans pass through untouched unless cache.enable is set.
     */
    @Value("${cache.enable:false}")
    private boolean   isCacheEnable = false;

    @Autowired
    private CacheService cacheService;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        // Nothing is wrapped here, so any proxy is built only after the bean's init callbacks have
        // run.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        if (isCacheEnable)
        {
            Object newObj = InnerCacheUtil.tryCacheProxy(cacheService, bean);
            // The check is by identity, so returning the same instance means no proxy was made.
            if (newObj != bean)
            {
                logger.getBuilder().info("taurus:cache:obj:proxy:" + newObj.getClass().getName());
                return newObj;
            }
        }

        return bean;
    }

}
