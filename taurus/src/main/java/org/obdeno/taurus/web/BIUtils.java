/*
 * Writes one BI log record per call describing an HTTP request: the session id, the client IP from
 * IpUtils, the request URI and the parameters. These go into one JSON object, tagged as a
 * userRequest action.
 */
package org.obdeno.taurus.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.IpUtils;
import org.obdeno.taurus.util.TaurusConst.BI;

public class BIUtils {

    static final LogHelper logHelper = LogHelper.getLogger(BIUtils.class);

    public static void logRequestInfo(HttpServletRequest request) {
        JSONObject jobj = new JSONObject();
        String ip = IpUtils.getIp(request);
        // getSession() on a servlet request creates a session when none exists, so logging a
        // request can start one.
        jobj.put("sessionId", request.getSession().getId());
        jobj.put("userIp", ip);
        jobj.put("url", request.getRequestURI());
        // The parameter map is serialized on its own, so it is stored as a JSON string nested
        // inside the record.
        jobj.put("requestParams", JSON.toJSONString(request.getParameterMap()));
        logHelper.getBuilder()
                .tag(BI.BI_Action_Type, "userRequest")
                .tag(BI.BI_Action_Value, "value=" + jobj.toJSONString())
                .info("");
    }
}
