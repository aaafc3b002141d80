/*
 * Issues and checks per-page CSRF tokens kept in the HTTP session, with a limit on how fast new
 * tokens are issued. checkTokenBucket refills a session budget of 10 new tokens once per
 * wall-clock second. generateToken spends from that budget and expects checkTokenBucket to have
 * set the count first. checkToken looks up the token stored under the path of the referring page
 * and compares it with the token sent as a request parameter or header.
 */
package org.obdeno.taurus.web.security;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.obdeno.taurus.common.BusinessException;

public class CsrfTokenManager {

	private static String Csrf_Token_Count = "csrf_token_count";

	private static String Csrf_Token_Bucket_Refresh_Time = "csrf_token_bucket_refresh_time";

	private static String Session_Csrf_Token_Prefix = "csrf-token-";

	public static final Integer TokenNotFound = -201;

	public static final Integer TokenError = -202;

	public static final Integer TokenRequestTooFast = -203;

	public static final Integer RefererNotValid = -204;

	public void checkTokenBucket(HttpServletRequest request) {
		/*
		 * 每秒钟最多生成10个token的令牌桶
		 */
		Long lastTime = (Long) request.getSession().getAttribute(Csrf_Token_Bucket_Refresh_Time);
		Long currentTime = System.currentTimeMillis() / 1000L;
		// Refills on the first call or once the second moves on: stored 100 and now 100 keeps the
		// remaining count, while now 101 resets it to 10.
		if (lastTime == null || currentTime > lastTime) {
			request.getSession().setAttribute(Csrf_Token_Count, 10);
			request.getSession().setAttribute(Csrf_Token_Bucket_Refresh_Time, currentTime);
		}
	}

	public void checkToken(HttpServletRequest request) {

		String referer = request.getHeader("referer");
		if (StringUtils.isEmpty(referer)) {
			referer = "index";
		} else {
			// Cuts off anything after a semicolon and keeps only the URL path, so a referer
			// pointing at page /a/b yields /a/b, which matches the servlet path used as the key in
			// generateToken.
			referer = referer.split(";")[0];
			try {
				URL url = new URL(referer);
				referer = url.getPath();
			} catch (MalformedURLException e) {
				throw new BusinessException("refer格式不是合法的url:" + referer, RefererNotValid.toString());
			}
		}

		String storedToken = (String) request.getSession().getAttribute(Session_Csrf_Token_Prefix + referer);

		// The request parameter takes priority; the header is read only when the parameter is
		// absent or empty.
		String requestToken = request.getParameter("csrfToken");
		if (StringUtils.isEmpty(requestToken)) {
			requestToken = request.getHeader("csrfToken");
		}

		if (StringUtils.isEmpty(requestToken)) {
			throw new BusinessException("csrf-token不能为空", TokenNotFound.toString());
		}

		if (!requestToken.equals(storedToken)) {
			throw new BusinessException("csrf-token不正确", TokenError.toString());
		}
	}

	public String generateToken(HttpServletRequest request) {
		Integer leftCount = (Integer) request.getSession().getAttribute(Csrf_Token_Count);
		if (leftCount <= 0) {
			throw new BusinessException("您的访问速度过快", TokenRequestTooFast.toString());
		}
		String page = request.getServletPath();
		// An existing token for this page is reused, so reopening the same page spends no budget.
		String csrfToken = (String) request.getSession().getAttribute(Session_Csrf_Token_Prefix + page);
		if (StringUtils.isEmpty(csrfToken)) {
			csrfToken = UUID.randomUUID().toString();
			request.getSession().setAttribute(Session_Csrf_Token_Prefix + page, csrfToken);
			// The budget goes down only when a new token is created.
			request.getSession().setAttribute(Csrf_Token_Count, --leftCount);
		}
		return csrfToken;
	}

}
