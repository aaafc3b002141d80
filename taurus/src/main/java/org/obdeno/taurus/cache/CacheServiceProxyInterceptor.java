/*
 * Wraps a target object in a cglib subclass so that every call to the proxy passes through
 * intercept. Methods without @Cached simply run on the target. For annotated methods, the lookup
 * uses a cache type (from the annotation, or class plus method name) and an id joined from the
 * arguments. The value is read either from the JVM map or from the CacheService by the method's
 * return type. On a miss the target method runs and its result is stored.
 */
package org.obdeno.taurus.cache;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheServiceProxyInterceptor implements MethodInterceptor {

    private static final Logger Logger = LoggerFactory.getLogger(CacheServiceProxyInterceptor.class);

    private Object target;
    private CacheService cacheService;

    /**
     * Enhancer.create() calls the superclass's no-argument constructor, so the target's class
     * needs one and must not be final.
     */
    public static Object createProxyObject(CacheService cacheService, Object target) {
        CacheServiceProxyInterceptor interceptor = new CacheServiceProxyInterceptor();
        interceptor.target = target;
        interceptor.cacheService = cacheService;
        Enhancer enhancer = new Enhancer();
        Logger.info("taurus:cache:superClass:" + target.getClass());
        enhancer.setSuperclass(target.getClass());
        enhancer.setCallback(interceptor);
        return enhancer.create();
    }

    /**
     * 得到配置的注解信息
     * @param method
     * @return
     */
    private Cached getCacheInfo(Method method) {
        return method.getAnnotation(Cached.class);
    }

    /**
     * 得到缓存类型 可以是注解定义,也可以是调用方法类:方法名作为缓存类型
     * @param cacheInfo
     * @param method
     * @return
     */
    private String getCacheObjectType(Cached cacheInfo, Method method) {
        if (cacheInfo.objType().length() == 0) {
            // With no objType set, a method find declared on org.obdeno.a.B gets the type
            // "a.B:find".
            return Cache.getObjectType(method.getDeclaringClass(), method.getName());
        }
        else {
            return cacheInfo.objType();
        }
    }

    /**
     * 从缓存 得到值
     * @param cacheInfo
     * @param objType
     * @param id
     * @param method
     * @return
     */
    private Object getFromCache(Cached cacheInfo, String objType, String id, Method method) {
        if (cacheInfo.toJVM()) { // 从JVM 直接获取
            return JVMCacheUtil.get(Cache.getCacheKey(objType, id));
        }

        // The return type picks the read path that matches how CacheService.set stored the value:
        // text for String, raw bytes for byte[], deserialized objects otherwise.
        if (method.getReturnType().equals(String.class)) {
            return cacheService.getString(objType, id);
        }
        else if (method.getReturnType().equals(byte[].class)) {
            return cacheService.getData(objType, id);
        }
        else {
            return cacheService.getObject(method.getReturnType(), objType, id);
        }
    }

    /**
     * 把值 存入 缓存
     * @param cacheInfo
     * @param objType
     * @param id
     * @param obj
     */
    private void setToCache(Cached cacheInfo, String objType, String id, Object obj) {
        if (cacheInfo.toJVM()) { // 从JVM设置缓存
            JVMCacheUtil.set(Cache.getCacheKey(objType, id), obj);
        }
        else {
            cacheService.set(objType, id, obj, cacheInfo.cacheTime());
        }
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        Logger.info("taurus:cache:intercept: " + obj.getClass().getName() + " " + method.getName());

        Cached cacheInfo = getCacheInfo(method);
        Object retObj = null;
        if (cacheInfo == null) { // 无 缓存注解
            retObj = proxy.invoke(target, args);
        }
        else {
            String objType = getCacheObjectType(cacheInfo, method);
            // The id relies on each argument's toString, so find(7, "a") is looked up under "7.a".
            String id = Cache.getCacheId(args);

            retObj = getFromCache(cacheInfo, objType, id, method);

            // A stored null cannot be told apart from a miss, so methods returning null run on
            // every call.
            if (retObj == null) { // 缓存里 没有, 直接从被代理的方法中执行得到, 并且存入缓存
                // The method runs on the target, which holds the injected fields.
                retObj = proxy.invoke(target, args);
                setToCache(cacheInfo, objType, id, retObj);
            }
        }

        return retObj;
    }

}
