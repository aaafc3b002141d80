/*
 * Serializable result that a callee stores in the cache as bytes and a caller reads back: a
 * success flag, a payload and an error code. Setters return this so calls chain after success() or
 * fail(), as in ServiceResult.success().setData(result). The payload and error code stay null
 * unless set.
 */
package org.obdeno.taurus.tranction.dist;

import java.io.Serializable;

public class ServiceResult implements Serializable {

    private static final long serialVersionUID = -7185747366787839457L;

    private boolean success;

    private Object data;

    private String errorCode;

    public boolean isSuccess() {
        return success;
    }

    public ServiceResult setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public Object getData() {
        return data;
    }

    public ServiceResult setData(Object data) {
        this.data = data;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ServiceResult setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public static ServiceResult success() {
        ServiceResult sr = new ServiceResult();
        sr.success = true;
        return sr;
    }

    public static ServiceResult fail() {
        ServiceResult sr = new ServiceResult();
        sr.success = false;
        return sr;
    }
}
