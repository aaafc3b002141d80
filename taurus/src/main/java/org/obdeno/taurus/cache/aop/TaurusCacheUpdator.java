/*
 * Handles CacheExpireEvent from a Guava event bus by deleting one entry with an empty object type:
 * the key is the static id alone when the dynamic id is null or empty, otherwise "static:dynamic".
 */
package org.obdeno.taurus.cache.aop;

import com.google.common.eventbus.Subscribe;

import org.obdeno.taurus.aop.AsynEventSubscriber;
import org.obdeno.taurus.cache.CacheService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@AsynEventSubscriber
public class TaurusCacheUpdator {

	@Autowired
	private CacheService cacheService;
	
	@Subscribe
	public void onCacheExpire(CacheExpireEvent event){
		if(StringUtils.isEmpty(event.getIdDynamic())){
			cacheService.del("", event.getIdStatic());
		}else{
			cacheService.del("", event.getIdStatic() + ":" + event.getIdDynamic());
		}
	}
}
