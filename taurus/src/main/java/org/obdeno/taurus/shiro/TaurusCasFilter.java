/*
 * Customises Shiro's CAS filter for the redirect after a successful CAS login. When the request
 * carries a tgt parameter, the ticket is bound to the current session id through SessionWatcher.
 * The browser is then sent to the success URL with the from parameter appended.
 */
package org.obdeno.taurus.shiro;

import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cas.CasFilter;
import org.apache.shiro.web.util.WebUtils;
import org.obdeno.taurus.shiro.session.SessionWatcher;
import org.springframework.beans.factory.annotation.Autowired;

public class TaurusCasFilter extends CasFilter {

	@Autowired
	private SessionWatcher sessionWatcher;
	
	protected void issueSuccessRedirect(ServletRequest request,ServletResponse response) throws Exception {
		HttpServletResponse res = (HttpServletResponse) response;
		String tgt = request.getParameter("tgt");
		if (StringUtils.isNotEmpty(tgt)) {
			String sid = SecurityUtils.getSubject().getSession().getId().toString();
			sessionWatcher.bindSessionWithCasTicket(sid, tgt);
		}
		
		String from = request.getParameter("from");
		if(StringUtils.isEmpty(from)) {
			// A missing from becomes empty, so the URL always ends with "?from=".
			from="";
		}
		 
		// The value is URL-encoded, e.g. "a b&c" becomes "a+b%26c".
		String url = this.getSuccessUrl()+"?from="+URLEncoder.encode(from,"UTF-8");
		// The final true makes the redirect context-relative, so the context path is prefixed to
		// the success URL.
		WebUtils.issueRedirect(request, response, url, null, true);
	}
}
