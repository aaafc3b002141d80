/*
 * Shiro form-login filter that lets requests for Spring MVC handlers marked with PublicMethod
 * through and otherwise requires an authenticated user. Shiro first calls isAccessAllowed, which
 * asks isPublicMethod and then falls back to the inherited authentication check. When that check
 * denies access, onAccessDenied passes CORS preflight OPTIONS requests and runs form login for
 * non-Ajax login requests. Every other request gets a JSON failure body if isXhr marks it as Ajax,
 * or is saved and redirected to the login page. Public URIs found by a literal match are cached in
 * a static list shared across requests.
 */
package org.obdeno.taurus.web.filter;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.obdeno.taurus.aop.annotation.PublicMethod;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.web.auth.TaurusCasToken;
import org.obdeno.taurus.web.model.Const.BUSINESS_CODE;
import org.obdeno.taurus.web.model.ResponseVo;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * @Description: 权限过滤, 拦截所有请求校验权限, 只有标注PublicMethod注解的请求不做拦截。
 */
public class AnnotationCheckedFilter extends FormAuthenticationFilter {

    protected final LogHelper logHelper = LogHelper.getLogger(this.getClass());

    /**
     * Holds request URIs already matched literally to a PublicMethod handler. It is shared by all
     * filter instances and threads, only grows, and is checked before the handler scan.
     */
    private static List<String> publicUrlList = Collections.synchronizedList(new ArrayList<String>());


    /**
     * 重写onAccessDenied：预请求直接放过，登录请求执行登录，其余按非授权请求处理
     */
    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // 预请求直接放过
        if ("OPTIONS".equals(httpServletRequest.getMethod())) {
            return true;
        }
        // 如果是登录请求，执行登录操作
        if (isLoginRequest(request, response)) {
            // An Ajax login request is refused without a login attempt, and this method writes no
            // body for it.
            if (isXhr(httpServletRequest)) {
                // xhr下不执行executeLogin操作
                return false;
            }
            // 执行登录操作
            return executeLogin(request, response);
        }
        // 处理非授权请求
        handleNoAuthorizationRequest(request, response);
        // Returning false tells Shiro to stop the filter chain, because the response has already
        // been handled.
        return false;
    }

    /**
     * 表单登录的token交给TaurusCasRealm的用户名密码登录
     */
    @Override
    protected AuthenticationToken createToken(String username, String password, boolean rememberMe, String host) {
        // Form logins produce a TaurusCasToken carrying the username, password, remember-me flag
        // and host, instead of Shiro's default token.
        return new TaurusCasToken(username, password, rememberMe, host);
    }

    /**
     * 处理非授权请求
     */
    private void handleNoAuthorizationRequest(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        if (isXhr(httpServletRequest)) {// ajax请求返回错误代码
            // ajax 未登录或者未授权请求，返回错误代码
            ResponseVo responseVo = ResponseVo.BUILDER().setCode(BUSINESS_CODE.FAILED).setDesc("未登录或缺少访问权限");
            responseAjax(httpServletResponse, responseVo);
        } else {
            // 保存请求并重定向到登录页
            saveRequestAndRedirectToLogin(request, response);
        }
    }

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        // Public handlers skip authentication entirely, so anonymous users can reach them.
        boolean isPublicMethod = isPublicMethod(WebUtils.toHttp(request));
        if (isPublicMethod) {
            return true;
        }
        // Otherwise the inherited Shiro authentication check decides.
        return super.isAccessAllowed(request, response, mappedValue);
    }

    /**
     * 判断是否为公共方法
     */
    private boolean isPublicMethod(HttpServletRequest request) {
        // A cache hit returns at once; only URIs matched literally below are added, so pattern
        // matches are rescanned on every request.
        if (publicUrlList.contains(request.getRequestURI())) {
            return true;
        }
        // getSession creates a session if none exists; this context is only checked for null, and
        // the handlers are read from Const.Web_Application_context instead.
        ServletContext servletContext = request.getSession().getServletContext();
        if (servletContext == null) {
            return false;
        }
        // 获取请求信息
        Map<String, HandlerMapping> allRequestMappings = BeanFactoryUtils.beansOfTypeIncludingAncestors(Const.Web_Application_context, HandlerMapping.class, true, false);
        // Scans every RequestMappingHandlerMapping and each of its handler methods, returning on
        // the first PublicMethod handler whose path matches.
        for (HandlerMapping handlerMapping : allRequestMappings.values()) {
            if (handlerMapping instanceof RequestMappingHandlerMapping) {
                RequestMappingHandlerMapping requestMappingHandlerMapping = (RequestMappingHandlerMapping) handlerMapping;
                Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
                for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
                    RequestMappingInfo requestMappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
                    HandlerMethod mappingInfoValue = requestMappingInfoHandlerMethodEntry.getValue();
                    Method method = mappingInfoValue.getMethod();
                    // 类或方法上的PublicMethod注解
                    PublicMethod publicAnno = method.getDeclaringClass().getAnnotation(PublicMethod.class);
                    if (publicAnno == null) {
                        publicAnno = method.getAnnotation(PublicMethod.class);
                    }
                    if (publicAnno != null) {
                        // The first pattern is compared as a literal string and its URI is kept in
                        // publicUrlList; the HTTP method is ignored.
                        String url = requestMappingInfo.getPatternsCondition().getPatterns().iterator().next();
                        // Prefixing the context path makes the pattern comparable to
                        // getRequestURI; for example, context /app and pattern /login give
                        // /app/login.
                        url = request.getContextPath() + url;
                        if (url.equals(request.getRequestURI())) {
                            System.out.println("public method : " + url);
                            publicUrlList.add(request.getRequestURI());
                            return true;
                        }
                        // 其他映射路径和带变量的路径(如 /user/{id})按Spring的规则匹配
                        if (requestMappingInfo.getPatternsCondition().getMatchingCondition(request) != null) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no public handler matched, or when no handlers are registered at all.
        return false;
    }

    /**
     * HTTP Ajax请求返回
     */
    private void responseAjax(HttpServletResponse response, Object responseVo) {
        try {
            // The header must be set before the body is written, because it may be ignored once
            // the response is committed.
            response.setHeader("Content-type", "text/json;charset=UTF-8");
            String result = JSON.toJSONString(responseVo);
            response.getOutputStream().write(result.getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (IOException e) {
            logHelper.getBuilder().error("Ajax返回值异常", e);
        } finally {
            try {
                // The stream is closed even after a failed write, which ends the response.
                response.getOutputStream().close();
            } catch (IOException e) {
                logHelper.getBuilder().error("写流关闭失败", e);
            }
        }
    }

    /**
     * 判断是否是异步请求
     */
    private static boolean isXhr(HttpServletRequest request) {
        // Any value of X-Requested-With counts as Ajax, not only XMLHttpRequest.
        return request.getHeader("X-Requested-With") != null;
    }

}
