/*
 * Finds the client address, preferring the proxy headers over the socket peer.
 */
package org.obdeno.taurus.util;

import javax.servlet.http.HttpServletRequest;

public class IpUtils {

    /**
     * 客户端ip：先取代理转发的头，没有时取remoteAddr
     */
    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (StringUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            return request.getRemoteAddr();
        }
        return ip.split(",")[0].trim();
    }
}
