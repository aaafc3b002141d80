/*
 * Process-wide static state: the Spring application and web contexts, the logging context, and
 * string keys for parameter maps and paging calls.
 */
package org.obdeno.taurus.util;

import ch.qos.logback.core.Context;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * 全局变量
 */
public class Const {
    /**
     * Stays null until assigned elsewhere; SpringContextHelper checks it before falling back to
     * the web context.
     */
    public static ApplicationContext Application_context = null;

    public static WebApplicationContext Web_Application_context;

    /**
     * SLF4J 配置
     */
    public static Context LoggerContext;

    public static final String ParamMap = "ParamMap";
    public static final String IsPageQuery = "IsPageQuery"; //是否翻页调用
    public static final String PageParamKey = "PageParamKey"; //翻页调用请求开始地址
}
