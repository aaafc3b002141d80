package org.obdeno.taurus.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime on methods only. The default cacheTime, Cache.CACHETIME_ONE_HOUR, is ignored
 * when toJVM is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Cached {
    /**
     * 设置缓存类型:如果不设置此参数，则缓存类型=方法所在类名(去掉org.september.前缀) + : + 方法名
     */
    String objType() default "";

    /**
     * 是否直接缓存到jvm服务器上
     */
    boolean toJVM() default false;

    /**
     * 设置缓存时间(秒)
     */
    int cacheTime() default Cache.CACHETIME_ONE_HOUR;
}
