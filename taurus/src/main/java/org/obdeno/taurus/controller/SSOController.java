/*
 * Takes a CAS ticket granting ticket (tgt) from callers and stores it in the Shiro session under
 * TGT_KEY, then optionally logs the subject in with a TaurusCasToken built from it. loginByToken
 * serves browser redirects: after a successful login it forwards to the request Shiro saved before
 * authentication through toSavedRequest, otherwise to a checked loginUrl. ajaxLoginByToken
 * performs the same login for AJAX callers. It records a session flag so later calls return early.
 * setCasToken only stores the ticket and returns the session id.
 */
package org.obdeno.taurus.controller;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.obdeno.taurus.controller.base.BaseController;
import org.obdeno.taurus.web.auth.TaurusCasRealm;
import org.obdeno.taurus.web.auth.TaurusCasToken;
import org.obdeno.taurus.web.model.Const.BUSINESS_CODE;
import org.obdeno.taurus.web.model.ResponseVo;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/sso")
public class SSOController extends BaseController{
	@Value("${defaultLoginSuccessUrl:/index}")
	private String defaultLoginSuccessUrl="";
	@Value("${casLoginUrlPrefix}")
	private String casLoginUrlPrefix;
 	@RequestMapping("/loginByToken")
	public ModelAndView loginByToken(HttpServletRequest request,String loginUrl,String tgt, boolean casHasLogin) throws Exception{
		ModelAndView mv = new ModelAndView();
		// 只跳转到本应用或单点登录服务的地址
		if (loginUrl == null || !(loginUrl.matches("/([^/\\\\].*)?") || loginUrl.startsWith(casLoginUrlPrefix + "/"))) {
			loginUrl = defaultLoginSuccessUrl;
		}
		// The ticket is stored before the casHasLogin check, so even the plain-redirect path
		// leaves it in the session.
		SecurityUtils.getSubject().getSession().setAttribute(TaurusCasRealm.TGT_KEY,tgt);
		if(!casHasLogin) {
			mv.setViewName("redirect:"+loginUrl);
			return mv;
		}
		Subject user = SecurityUtils.getSubject();
		TaurusCasToken casToken = new TaurusCasToken();
		casToken.setTgt(tgt);
		try {
			user.login(casToken);
		}catch (Exception ex) {
			// A failed login is logged with the session id and turned into a redirect rather than
			// an error page.
			logHelper.getBuilder().warn("loginByToken 失败,sid="+SecurityUtils.getSubject().getSession().getId(),ex);
			mv.setViewName("redirect:"+loginUrl);
			return mv;
		}
		return toSavedRequest(request);
	}
	 
	@ResponseBody
	@RequestMapping("/ajaxLoginByToken")
	public ResponseVo<String> ajaxLoginByToken(String token) throws Exception{
		Boolean userLoginFlagKey = (Boolean)SecurityUtils.getSubject().getSession().getAttribute(TaurusCasRealm.User_Login_Flag_Key);
		if(userLoginFlagKey!=null && userLoginFlagKey) {
			return ResponseVo.<String>BUILDER().setData("user_has_login").setCode(BUSINESS_CODE.SUCCESS);
		}
		
		SecurityUtils.getSubject().getSession().setAttribute(TaurusCasRealm.TGT_KEY, token);
		logHelper.getBuilder().info("ajaxLoginByToken 已设置tgt");
		// An already authenticated subject skips login but still gets the new ticket stored and a
		// success reply.
		if(!SecurityUtils.getSubject().isAuthenticated()){
			Subject user = SecurityUtils.getSubject();
			TaurusCasToken casToken = new TaurusCasToken();
			casToken.setTgt(token);
			try { 
				user.login(casToken);
				SecurityUtils.getSubject().getSession().setAttribute(TaurusCasRealm.User_Login_Flag_Key, true);
			} catch (Exception ex) {
				logHelper.getBuilder().warn("ajaxLoginByToken失败,sid="+SecurityUtils.getSubject().getSession().getId(), ex);
				return ResponseVo.<String>BUILDER().setDesc("登录失败,"+ex.getMessage()).setCode(BUSINESS_CODE.FAILED);
			}
		}
		return ResponseVo.<String>BUILDER().setDesc("登录成功").setCode(BUSINESS_CODE.SUCCESS);
	}
	@ResponseBody
	@RequestMapping("/setCasToken")
	public ResponseVo<String> setCasToken(String token) throws Exception{
		SecurityUtils.getSubject().getSession().setAttribute(TaurusCasRealm.TGT_KEY, token);
		return ResponseVo.<String>BUILDER().setData(SecurityUtils.getSubject().getSession().getId().toString()).setDesc("登录成功").setCode(BUSINESS_CODE.SUCCESS);
	}
	
	@RequestMapping("/toSavedRequest")
	public ModelAndView toSavedRequest (HttpServletRequest request) throws Exception{
		ModelAndView mv = new ModelAndView();
		SavedRequest savedReq = WebUtils.getSavedRequest(request);
		if(savedReq!=null) {
			// The context path is removed and re-added below, e.g. context "/app", saved URI
			// "/app/report" with query "id=3" gives "/report?id=3", then scheme, server name,
			// "/app" and that suffix.
			String targetUrl = savedReq.getRequestURI().replace(request.getContextPath(), "");
			if(savedReq.getQueryString()!=null) {
				targetUrl+="?"+savedReq.getQueryString();
			}
			// Port 0, 80 or 443 is omitted from the URL whatever the scheme; any other port is
			// written explicitly.
			if(request.getServerPort() == 0 || request.getServerPort() == 80 || request.getServerPort() == 443) {
				targetUrl=request.getScheme()+"://"+request.getServerName()+request.getContextPath()+targetUrl;
			}else {
				targetUrl=request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+request.getContextPath()+targetUrl;
			}
			mv.setViewName("redirect:"+targetUrl);
		}else {
			// Without a saved request the user lands on defaultLoginSuccessUrl, "/index" unless
			// configured.
			mv.setViewName("redirect:"+defaultLoginSuccessUrl);
		}
		return mv;
	}
 		
	 
}
