/*
 * Logs a failed request as one structured error entry keyed by an id the caller supplies. report
 * gathers the request's headers, parameters, cookies, URL, requested session id and every session
 * attribute into nested JSON. It then writes that JSON through LogHelper, tagged with the id, the
 * message type, a "false" process flag and the exception's full stack trace, so the id can link a
 * response to its log entry.
 */
package org.obdeno.taurus.web.exception;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.obdeno.taurus.common.log.LogHelper;

/**
 * 错误异常代理
 *
 */
public class ErrorReportAgent {
    private static LogHelper logHelper = LogHelper.getLogger(ErrorReportAgent.class);

    /**
     * 报告异常
     */
    public static void report(UUID msgId, HttpServletRequest request, Throwable ex) {
        JSONObject params = new JSONObject();
        params.put("error-id", msgId.toString());

        JSONObject requestData = new JSONObject();
        Map paramMap = request.getParameterMap();

        Enumeration headerNames = request.getHeaderNames();

        JSONObject headers = new JSONObject();
        while (headerNames.hasMoreElements()) {
            String key = (String) headerNames.nextElement();
            // Only one value of a repeated header is kept, because getHeader returns a single
            // value.
            headers.put(key, request.getHeader(key));
        }
        // Headers, session attributes and the whole request block are stored as prefixed strings
        // rather than nested objects, so each appears as text inside the logged JSON.
        requestData.put("headers", "headers=" + headers.toJSONString());
        requestData.put("paramMap", paramMap);
        requestData.put("cookies", JSONArray.toJSONString(request.getCookies()));
        requestData.put("requestUrl", request.getRequestURL());
        requestData.put("sessionId", request.getRequestedSessionId());

        // 获取session请求信息
        Enumeration sessionAttrNames = request.getSession().getAttributeNames();
        // The getSession call above creates a session if the request had none, so reporting an
        // error can start one.
        JSONObject sessionAttrData = new JSONObject();
        while (sessionAttrNames.hasMoreElements()) {
            String key = (String) sessionAttrNames.nextElement();
            // If converting an attribute to JSON throws, the attribute's text is stored
            // instead.
            try {
                sessionAttrData.put(key,
                        JSONObject.toJSONString(request.getSession().getAttribute(key)));
            } catch (Exception e) {
                sessionAttrData.put(key, String.valueOf(request.getSession().getAttribute(key)));
            }

        }
        requestData.put("sessionAttrData", "sessionAttrData=" + sessionAttrData.toJSONString());

        params.put("msgData", "msgData=" + requestData.toJSONString());

        logHelper.getBuilder()
                .tag("errorId", msgId.toString())
                .tag("msgType", "errorReport")
                .tag("process", "false")
                .tag("stackTrace", ExceptionUtils.getStackTrace(ex))
                .error(params.toJSONString());
    }

}
