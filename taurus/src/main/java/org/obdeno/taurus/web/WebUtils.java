/*
 * Detects ajax requests by the X-Requested-With header, compared without regard to case.
 */
package org.obdeno.taurus.web;

import javax.servlet.http.HttpServletRequest;

public class WebUtils {

    /**
     * 是否是ajax请求
     */
    public static boolean isXhr(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }
}
