/*
 * Shiro session inspection endpoint. Without a sessionId, /debug/getSession returns the caller's
 * own session serialized as JSON. With a sessionId, it looks the session up through the
 * SecurityManager and returns it only when the primary principal stored in that session equals the
 * caller's principal. Otherwise it returns a FAILED response.
 */
package org.obdeno.taurus.controller;

import com.alibaba.fastjson.JSON;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.session.mgt.WebSessionKey;
import org.obdeno.taurus.controller.base.BaseController;
import org.obdeno.taurus.web.model.Const.BUSINESS_CODE;
import org.obdeno.taurus.web.model.ResponseVo;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/debug")
public class DebugController extends BaseController {


    @ResponseBody
    @RequestMapping(value = "/getSession")
    public ResponseVo<String> getSession(String sessionId, ServletRequest request, ServletResponse response) {
        Session session = null;
        if( StringUtils.isEmpty(sessionId) ){
            // Shiro's no-argument getSession creates a session if the subject has none.
            session = SecurityUtils.getSubject().getSession();
        }else{
            session = SecurityUtils.getSecurityManager().getSession(new WebSessionKey(sessionId, request,response));
            // 只能查看当前用户自己的会话
            PrincipalCollection owner = (PrincipalCollection) session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
            if (owner == null || !owner.getPrimaryPrincipal().equals(SecurityUtils.getSubject().getPrincipal())) {
                return ResponseVo.<String>BUILDER().setDesc("无权查看该会话").setCode(BUSINESS_CODE.FAILED);
            }
        }
       // The whole session object is serialized with fastjson into the data field.
       return ResponseVo.<String>BUILDER().setData(JSON.toJSONString(session)).setDesc("成功").setCode(BUSINESS_CODE.SUCCESS);
    }

}
