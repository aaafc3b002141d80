/*
 * Captures the Spring application contexts into static Const fields when they refresh, and runs
 * every ResourceBooter bean once the web child context is ready. The constructor publishes the
 * instance statically, so static getters can return the values Spring injected into it. Static
 * lookups such as getBaseService depend on onApplicationEvent having run first.
 */
package org.obdeno.taurus.system;

import java.util.HashMap;
import java.util.Map;

import org.obdeno.taurus.service.BaseService;
import org.obdeno.taurus.util.Const;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.WebApplicationContext;

public class SystemManager implements ApplicationListener<ContextRefreshedEvent>{

	@Value("${appName}")
	private String appName;
	
	/**
	 * If the alarm.host property is absent, the default written after the colon is used.
	 */
	@Value("${alarm.host:http://alarm.example}")
	private String alertUrl;
	
	private static SystemManager instance = null;
	
	/**
	 * Each construction overwrites instance, so the static getters read from the most recently
	 * built SystemManager.
	 */
	public SystemManager(){
		instance = this;
	}
	
	/**
	 * 启动资源调度器，加载动态资源
	 * @throws BeansException
	 */
	public void doBoot() throws BeansException { 
		// In Spring, getBeansOfType does not search ancestor contexts, so root-context booters and
		// web-context booters each run once, root first.
		Map<String,ResourceBooter> beans = new HashMap<String,ResourceBooter>();
		if(Const.Application_context!=null){
			beans = Const.Application_context.getBeansOfType(ResourceBooter.class);
			for(ResourceBooter booter : beans.values()){
				booter.run();
			}
		}
		// web端调用启动器
		if (Const.Web_Application_context != null) {
			beans = Const.Web_Application_context.getBeansOfType(ResourceBooter.class);
			for(ResourceBooter booter : beans.values()){
				booter.run();
			}
		}
	}
	
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// A context with no parent is the root. Refreshing it only records it and never boots
		// anything.
		if(event.getApplicationContext().getParent()==null){
			Const.Application_context = event.getApplicationContext();
		} else {
			Const.Application_context = event.getApplicationContext().getParent();
			// This cast throws ClassCastException if the child context is not a
			// WebApplicationContext.
			Const.Web_Application_context = (WebApplicationContext) event.getApplicationContext();
		}
		//web端执行boot
		if (event.getApplicationContext().getParent() != null) {
			doBoot();
		}
	}
	
	public static BaseService getBaseService(){
		// Looks in the root context first and falls back to the web context. Both contexts must
		// already be set by a refresh event.
		if(Const.Application_context.containsBean("baseService")){
			return (BaseService) Const.Application_context.getBean("baseService");
		}else{
			return (BaseService) Const.Web_Application_context.getBean("baseService");
		}
	}

	public static String getAppName(){
		return instance.appName;
	}
	
	public static String getAlertUrl() {
		return instance.alertUrl;
	}
}
