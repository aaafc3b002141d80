/*
 * Spring MVC interceptor that wraps each request with monitoring, CSRF handling and shared view
 * data. preHandle records the start time and a random UUID in thread locals, registers a
 * RequestMonitorInfo with TimeoutMonitor, passes the incoming call id to TrancInterceptor, and
 * either checks or issues a CSRF token. postHandle adds common attributes to non-redirect views,
 * copies the issued token into the model, logs access time and cost, and removes the monitor entry
 * by the same UUID. The thread locals tie postHandle to the preHandle that ran earlier on the same
 * thread, so the two must run in that order. afterCompletion does nothing.
 */
package org.obdeno.taurus.aop.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.obdeno.taurus.aop.annotation.NoCsrfCheck;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.common.log.LogBuilder;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.tranction.dist.TrancInterceptor;
import org.obdeno.taurus.util.DateUtil;
import org.obdeno.taurus.util.IpUtils;
import org.obdeno.taurus.util.TaurusConst.BI;
import org.obdeno.taurus.util.TaurusConst.DisTransaction;
import org.obdeno.taurus.web.BIUtils;
import org.obdeno.taurus.web.ResourceVersion;
import org.obdeno.taurus.web.WebUtils;
import org.obdeno.taurus.web.model.RequestMonitorInfo;
import org.obdeno.taurus.web.monitor.TimeoutMonitor;
import org.obdeno.taurus.web.security.CsrfTokenManager;
import org.obdeno.taurus.web.security.ManualVelocityEscapeHtmlOutput;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ModelAndViewInterceptor implements HandlerInterceptor {

    protected final static LogHelper Logger = LogHelper.getLogger(ModelAndViewInterceptor.class);

    /**
     * Start time of the current request on this thread; postHandle reads it to compute accessCost.
     */
    private ThreadLocal<Long> accessTime = new ThreadLocal<>();
    /**
     * Request UUID for this thread; it links the TimeoutMonitor entry added in preHandle to the
     * removal in postHandle, where it is cleared.
     */
    private ThreadLocal<String> uuid = new ThreadLocal<>();
    private String casLoginUrlPrefix;//添加登陆地址前缀
    /**
     * Filled lazily by getCommitNumber and shared by every instance.
     */
    private static String commitNumber;
    /**
     * Set through the static setResourceBean, so every instance shares it.
     */
    private static ResourceVersion resourceVersion;
    private static String encodeResourceVersion;//encode之后的 resourceVersion
    private CacheService cacheService ;
    /**
     * When false, getVersion returns an empty string without touching cacheService.
     */
    private boolean cacheEnable;
    /**
     * When true, preHandle neither checks nor issues CSRF tokens.
     */
    private boolean disableCsrf;
    /**
     * Milliseconds added to the start time in preHandle. It is unboxed there, so it must be
     * injected before the first request arrives.
     */
    private Integer slowActionTime;

    private CsrfTokenManager csrfTokenManager = new CsrfTokenManager();

    /**
     * One name serves as both the request attribute set in preHandle and the model key read in
     * postHandle.
     */
    private static final String Csrf_Token_Attr_Key = "csrfToken";

    /**
     * Always returns true, so this method never stops the chain by its return value; a rejected
     * request can only surface as an exception thrown from the token manager calls.
     */
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        ManualVelocityEscapeHtmlOutput.diableEscape();
        accessTime.set(System.currentTimeMillis());   //添加时间段记录
        String uuidStr = UUID.randomUUID().toString();

        uuid.set(uuidStr);
        String callId = request.getParameter(DisTransaction.Call_Id_Key);
        TrancInterceptor.setCallId(callId);
        BIUtils.logRequestInfo(request);
        RequestMonitorInfo info = new RequestMonitorInfo();
        // Deadline is the start time plus slowActionTime: a start at 1,000,000 ms with
        // slowActionTime 3000 gives 1,003,000.
        info.setExcuteTime(System.currentTimeMillis()+slowActionTime);
        info.setUrl(request.getServletPath());
        info.setUuid(uuidStr);
        info.setParamMap(JSON.toJSONString(request.getParameterMap()));
        info.setUserIp(IpUtils.getIp(request));
        info.setStartTime(DateUtil.sdfTime.format(new Date(System.currentTimeMillis())));
        TimeoutMonitor.add(info);

        //csrf_token
        if(!disableCsrf){
            // POST requests get their token checked; every other method instead goes through
            // checkTokenBucket and receives a fresh token.
            if("POST".equalsIgnoreCase(request.getMethod())){
                // Only a HandlerMethod exposes the target method, so any other handler type is
                // logged and passes without a token check.
                if(handler instanceof HandlerMethod) {
                    HandlerMethod hm = (HandlerMethod) handler;
                    // Only the method's own annotation is looked up, so NoCsrfCheck placed on the
                    // controller class is not read here.
                    NoCsrfCheck anno = hm.getMethod().getAnnotation(NoCsrfCheck.class);
                    if(anno == null){
                        //检查请求是否合法的
                        csrfTokenManager.checkToken(request);
                    }
                }else{
                    Logger.getBuilder().info("handler is not HandlerMethod,but is " + handler.getClass());
                }
            }else{
                csrfTokenManager.checkTokenBucket(request);
                String csrfToken = csrfTokenManager.generateToken(request);
                // Stored on the request so that postHandle can copy the token into the model.
                request.setAttribute(Csrf_Token_Attr_Key,csrfToken);
            }
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        if( modelAndView != null ){
            String viewName = modelAndView.getViewName();
            // A view counts as a redirect if its name starts with "redirect:" or, when it has no
            // name, if its View is a RedirectView. Page attributes are added only to views that
            // are not redirects.
            if(viewName == null ? !(modelAndView.getView() instanceof RedirectView) : !viewName.startsWith("redirect:")){
                modelAndView.addObject("ServiceName", request.getContextPath());
                modelAndView.addObject("casLoginUrlPrefix", casLoginUrlPrefix);
                modelAndView.addObject("resourceVersion", getVersion());
                // A new random value is generated on every render.
                modelAndView.addObject("verifyCodeToken", UUID.randomUUID().toString());
            }
            // Shiro lookups can throw, for example when no SecurityManager is bound, so the
            // failure is logged as a warning and postHandle carries on.
            try{
                modelAndView.addObject("subject", SecurityUtils.getSubject());
                modelAndView.addObject("session", SecurityUtils.getSubject().getSession());
            }catch (Exception ex){
                Logger.getBuilder().warn("SecurityUtils.getSubject fail: " + ex.getMessage());
            }
            // Only non-XHR requests get the token in the model. The attribute is null after a POST
            // or when CSRF handling is disabled.
            if(!WebUtils.isXhr(request)) {
                modelAndView.addObject(Csrf_Token_Attr_Key, request.getAttribute(Csrf_Token_Attr_Key));
            }
        }


        // start is null if preHandle did not run on this thread; the access log then leaves out
        // accessCost.
        Long start = accessTime.get();
        logAccessTimeAndCost(request, request.getServletPath(), start);
        // The removal key carries only the UUID from preHandle.
        RequestMonitorInfo info = new RequestMonitorInfo();
        info.setUuid(uuid.get());
        TimeoutMonitor.remove(info);
        // Cleared so that a pooled thread does not keep this request's id.
        uuid.remove();
    }

    /**
     * 记录页面访问时间
     *
     * @param request
     * @param url
     * @param start
     */
    public static void logAccessTimeAndCost(HttpServletRequest request, String url, Long start) {
        // Any exception while building the record is caught and logged as a warning, so access
        // logging does not fail the request.
        try {

            String ip = IpUtils.getIp(request);
            // getSession(false) avoids creating a session just to log; sessionId is added only
            // when a session already exists.
            HttpSession session = request.getSession(false);
            JSONObject jobj = new JSONObject();

            if (session != null) {
                String sid = request.getSession().getId();
                jobj.put("sessionId", sid);
            }

            jobj.put("userIp", ip);
            jobj.put("url", url);
            jobj.put("time", System.currentTimeMillis());

            // The action value looks like value={"userIp":...,"url":...,"time":...} with sessionId
            // included when present.
            LogBuilder builder = Logger.getBuilder().tag(BI.BI_Action_Type, "accessTime").tag(BI.BI_Action_Value, "value=" + jobj.toJSONString());

            if (start != null) {
                // Elapsed milliseconds: a start of 1000 and a current time of 1250 logs "250".
                builder.tag("accessCost", String.valueOf(System.currentTimeMillis() - start));
            }
            builder.info("");
        } catch (Exception ex) {
            Logger.getBuilder().warn("记录埋点数据失败", ex);
        }
    }

    public String getCasLoginUrlPrefix() {
        return casLoginUrlPrefix;
    }

    public void setCasLoginUrlPrefix(String casLoginUrlPrefix) {
        this.casLoginUrlPrefix = casLoginUrlPrefix;
    }

    public void setCacheEnable(boolean cacheEnable){
        this.cacheEnable = cacheEnable;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }
    /**
     * Prints true, because str holds a single carriage return and so matches the second test.
     */
    public static void main(String[] args) {
        Object value = "\\script";
        String str="\r";
        System.out.println(str.indexOf("\\") != -1 || str.indexOf("\r") != -1
                || str.indexOf("\n") != -1);
    }

    public static void setResourceBean(ResourceVersion bean) {
        resourceVersion = bean;
    }

    /**
     * Reads one version string per application name from the cache. On a miss it creates the
     * version from the current time in seconds (1,234,567 ms becomes "1234"), stores it and
     * returns it. Later renders then reuse the same value until the entry expires.
     */
    private String getVersion(){
        if( !cacheEnable ){
            return "";
        }
        String version =  cacheService.getString(SystemManager.getAppName(),"ResourceVersion");
        if(StringUtils.isEmpty(version)){
            version = String.valueOf(System.currentTimeMillis()/1000L);
            // The expiry argument is 30*24*3600 = 2,592,000.
            cacheService.set(SystemManager.getAppName(),"ResourceVersion",version,30*24*3600);
        }
        return version;
    }

    /**
     * Tries the revision key in /version.txt first, then git.commit.id in /git.properties. A
     * missing resource makes Properties.load throw on a null stream, which is caught and printed.
     * When neither source yields a value the result is "", which is cached too, so the files are
     * never read again.
     */
    private static String getCommitNumber(){
        if( commitNumber == null){
            InputStream in = ModelAndViewInterceptor.class.getResourceAsStream("/version.txt");
            try {
                Properties prop = new Properties();
                prop.load(in);
                commitNumber = prop.getProperty("revision");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if( commitNumber == null){
            InputStream in = ModelAndViewInterceptor.class.getResourceAsStream("/git.properties");
            try {
                Properties prop = new Properties();
                prop.load(in);
                commitNumber = prop.getProperty("git.commit.id");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(commitNumber==null){
            commitNumber = "";
        }
        return commitNumber;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    public void setSlowActionTime(Integer slowActionTime) {
        this.slowActionTime = slowActionTime;
    }

    public void setDisableCsrf(boolean disableCsrf) {
        this.disableCsrf = disableCsrf;
    }
}
