/*
 * Carries a static and an optional dynamic id to TaurusCacheUpdator, which deletes the cache entry
 * keyed by them, joined with a colon when the dynamic id is set.
 */
package org.obdeno.taurus.cache.aop;

public class CacheExpireEvent {

	private String idStatic;
	private String idDynamic;
	
	public CacheExpireEvent(String idStatic, String idDynamic){
		this.idStatic = idStatic;
		this.idDynamic = idDynamic;
	}
	
	public String getIdStatic() {
		return idStatic;
	}
	public void setIdStatic(String idStatic) {
		this.idStatic = idStatic;
	}
	public String getIdDynamic() {
		return idDynamic;
	}
	public void setIdDynamic(String idDynamic) {
		this.idDynamic = idDynamic;
	}
}
