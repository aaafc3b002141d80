/*
 * Logs a BI record of an email link click, tagged emailLinkClick, holding the email, link, biz
 * code, client IP and user id as JSON.
 */
package org.obdeno.taurus.web;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.IpUtils;
import org.obdeno.taurus.util.TaurusConst.BI;

public class EmailLinkUtils {

    private static LogHelper logHelper = LogHelper.getLogger(EmailLinkUtils.class);

    public static void logEmailLinkClick(HttpServletRequest request, String link, String bizCode, String email, Long uid) {
        JSONObject jobj = new JSONObject();
        jobj.put("email",email);
        jobj.put("link",link);
        jobj.put("bizCode", bizCode);
        String ip = IpUtils.getIp(request);
        jobj.put("clienIP", ip);
        // fastjson leaves null values out of toJSONString by default, so a null uid or email is
        // absent from the record.
        jobj.put("uid", uid);
        logHelper.getBuilder()
                .tag(BI.BI_Action_Type, "emailLinkClick")
                .tag(BI.BI_Action_Value, "value=" + jobj.toJSONString())
                .info("email link clicked");
    }
}
