/*
 * Extends Spring's DelegatingFilterProxy so that requests whose URI starts with a listed prefix
 * get the attribute "shiroFilter.FILTERED" before delegating. A Shiro once-per-request filter
 * named shiroFilter reads that as already applied and skips itself.
 */
package org.obdeno.taurus.shiro;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.DelegatingFilterProxy;

public class TaurusDelegatingFilterProxy extends DelegatingFilterProxy {

	private String excluedPrefix="";
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest) request;
		if (isExclude(req)) {
			request.setAttribute("shiroFilter.FILTERED", Boolean.TRUE);
		}
 
		super.doFilter(request, response, filterChain);
	}
	private boolean isExclude(HttpServletRequest req) {
		// The list is comma-separated and split on every request; entries are not trimmed, so "
		// /b" with a leading space never matches.
		String[] arr = this.excluedPrefix.split(",");
		for (String exclude : arr) {
			// Empty entries are ignored, so the default "" excludes nothing and "/a,,/b" checks
			// only "/a" and "/b".
			if (!exclude.isEmpty() && req.getRequestURI().startsWith(exclude)) {
				return true;
			}
		}
		return false;
	}
	public String getExcluedPrefix() {
		return excluedPrefix;
	}
	public void setExcluedPrefix(String excluedPrefix) {
		this.excluedPrefix = excluedPrefix;
	}	
	
}
