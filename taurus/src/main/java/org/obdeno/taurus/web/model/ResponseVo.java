/*
 * Fluent response envelope: BUILDER() creates an empty instance, and each setter returns it for
 * chaining. Because code is an int, it starts at 0, so an envelope whose setCode is never called
 * reads as success.
 */
package org.obdeno.taurus.web.model;

/**
 * 接口返回值：code为0表示成功，失败时带errorId和desc
 */
public class ResponseVo<T> {

    private int code;

    private String desc;

    private String errorId;

    private T data;

    public static <T> ResponseVo<T> BUILDER() {
        return new ResponseVo<T>();
    }

    public int getCode() {
        return code;
    }

    public ResponseVo<T> setCode(int code) {
        this.code = code;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public ResponseVo<T> setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public String getErrorId() {
        return errorId;
    }

    public ResponseVo<T> setErrorId(String errorId) {
        this.errorId = errorId;
        return this;
    }

    public T getData() {
        return data;
    }

    public ResponseVo<T> setData(T data) {
        this.data = data;
        return this;
    }
}
