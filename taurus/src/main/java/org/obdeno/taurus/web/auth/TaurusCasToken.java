/*
 * A Shiro username/password token that also carries a CAS ticket (TGT), a biz code and an isAvoid
 * flag. TaurusCasRealm reads the TGT to choose between ticket login and password login, and it
 * passes isAvoid on to the CAS service.
 */
package org.obdeno.taurus.web.auth;

import org.apache.shiro.authc.UsernamePasswordToken;

public class TaurusCasToken extends UsernamePasswordToken {
    private static final long serialVersionUID = -6495587926066858281L;
    private String tgt;

    private String bizCode;

    /**
     * Boxed so that it can be left unset; the realm sends false when it is null.
     */
    private Boolean isAvoid;

    public TaurusCasToken(String username, String password, boolean rememberMe, String host) {
        super(username,password,rememberMe,host);
    }

    public TaurusCasToken() {
        super();
    }

    public TaurusCasToken(String username, String password) {
        super(username,password);
    }
    public String getTgt() {
        return tgt;
    }
    public TaurusCasToken(String username, String password, boolean isAvoid) {
        super(username, password);
        this.isAvoid = isAvoid;
    }

    public void setTgt(String tgt) {
        this.tgt = tgt;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public Boolean getIsAvoid() {
        return isAvoid;
    }

    public void setIsAvoid(Boolean isAvoid) {
        this.isAvoid = isAvoid;
    }
}
