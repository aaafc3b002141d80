/*
 * Marks a method for TaurusCacheInteceptor, which caches its non-null result under id, or under id
 * plus ":" plus the named parameter's value, for cacheTime seconds, and then serves later calls
 * from the cache.
 */
package org.obdeno.taurus.cache.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.obdeno.taurus.cache.Cache;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaurusCache {
	
	/**
	 * 静态id
	 * @return
	 */
	String id();
	/**
	 * 动态id：取该名称的方法参数值拼接到静态id后
	 * @return
	 */
	String idFromParamName() default "";
	String expireOn() default "";
	/**
	 * Default one hour.
	 */
	int cacheTime() default Cache.CACHETIME_ONE_HOUR; //秒
}
