/*
 * Decides whether an object needs the caching proxy. If any public method of its class, inherited
 * ones included, carries @Cached, it returns a proxy from CacheServiceProxyInterceptor; otherwise
 * it returns the same object.
 */
package org.obdeno.taurus.cache;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerCacheUtil {

    private static final Logger Logger = LoggerFactory.getLogger(InnerCacheUtil.class);

    /**
     * 如果有缓存注解，则返回代理后的对象，否则返回原对象
     * @param cacheService
     * @param o
     * @return
     */
    public static Object tryCacheProxy(CacheService cacheService, Object o) {

        Object newObj = o;
        /** 是否需要代理 */
        boolean isNeedProxy = false;

        // getMethods lists public methods only, so @Cached on a non-public method does not trigger
        // proxying.
        Method[] methods = newObj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Cached c = methods[i].getAnnotation(Cached.class);
            if (c != null) {
                isNeedProxy = true;
                break;
            }
        }

        if (isNeedProxy) {
            Logger.info("taurus:cache:isNeedProxy " + o.getClass().getName() + ":" + isNeedProxy);

            newObj = CacheServiceProxyInterceptor.createProxyObject(cacheService, newObj);
        }

        return newObj;
    }
}
