/*
 * On each Spring context refresh, stores the root context and the web context in Const. For a
 * child (web) context it also reaches into the handler mapping by reflection and adds a
 * ModelAndViewInterceptor set up from injected properties. The interceptor is added only once,
 * whatever the number of refresh events.
 */
package org.obdeno.taurus.web;

import java.util.List;

import org.obdeno.taurus.aop.interceptor.ModelAndViewInterceptor;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.ReflectHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;
import org.springframework.web.servlet.mvc.support.ControllerClassNameHandlerMapping;

public class TaurusWebContextListener implements ApplicationListener<ContextRefreshedEvent> {
    @Value("${casLoginUrlPrefix}")
    private String casLoginUrlPrefix;

    @Autowired
    private CacheService cacheService;

    @Value("${cache.enable:false}")
    private boolean cacheEnable;

    @Value("${csrf.disable:false}")
    private boolean disableCsrf;

    @Value("${alert.slowActionTime:5000}")
    private Integer slowActionTime;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // A context with no parent is the root; a child context is taken to be the web context,
        // and its parent becomes the application context.
        if ( event.getApplicationContext().getParent() == null) {
            Const.Application_context = event.getApplicationContext();
        } else {
            Const.Application_context = event.getApplicationContext().getParent();
            Const.Web_Application_context = (WebApplicationContext)event.getApplicationContext();
        }
        if ( event.getApplicationContext().getParent() != null) {
            AbstractHandlerMapping mhm = null;
            try {
                // If no ControllerClassNameHandlerMapping bean exists, the lookup throws and the
                // default RequestMappingHandlerMapping bean name is used instead.
                mhm = Const.Web_Application_context.getBean(ControllerClassNameHandlerMapping.class);
            } catch (Exception ex) {
                mhm = (AbstractHandlerMapping)Const.Web_Application_context.getBean("org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping#0");
            }
            try {
                // The interceptor list is read straight from the private field
                // adaptedInterceptors, since the mapping offers no public way to add to it after
                // setup.
                List<HandlerInterceptor> list = (List<HandlerInterceptor>)ReflectHelper.getValueByFieldName(mhm, "adaptedInterceptors");
                if ( ! hasModelAndViewInterceptor(list)) {
                    ModelAndViewInterceptor mvi = new ModelAndViewInterceptor();
                    mvi.setCasLoginUrlPrefix(casLoginUrlPrefix);
                    mvi.setCacheService(cacheService);
                    if (cacheEnable) {
                        mvi.setCacheEnable(true);
                        // The resource version is the current time in whole seconds, for example
                        // 12,345,678 ms gives "12345", stored with expiry argument 3600*24*30 =
                        // 2,592,000.
                        cacheService.set(SystemManager.getAppName(), "ResourceVersion", String.valueOf(System.currentTimeMillis()/1000), 3600*24*30);
                    }
                    mvi.setDisableCsrf(disableCsrf);
                    mvi.setSlowActionTime(slowActionTime);
                    list.add(mvi);
                }
                // The list is written back to the same field; any reflection failure is printed
                // and the mapping keeps its old interceptors.
                ReflectHelper.setValueByFieldName(mhm, "adaptedInterceptors", list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean hasModelAndViewInterceptor(List<HandlerInterceptor> list ) {
        for (HandlerInterceptor handler : list ) {
            if (handler instanceof ModelAndViewInterceptor) {
                return true;
            }
        }
        return false;
    }
}
