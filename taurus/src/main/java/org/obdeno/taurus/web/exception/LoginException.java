/*
 * A Shiro authentication exception that carries the login service's error id; the description
 * becomes the exception message.
 */
package org.obdeno.taurus.web.exception;

import org.apache.shiro.authc.AuthenticationException;

/**
 * 登录服务拒绝登录，带回它的errorId和desc
 */
public class LoginException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    private final String errorId;

    public LoginException(String errorId, String desc) {
        super(desc);
        this.errorId = errorId;
    }

    public String getErrorId() {
        return errorId;
    }
}
