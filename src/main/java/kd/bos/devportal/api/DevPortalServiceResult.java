/*
 * The result of a dev portal service call: a success flag, a code (see DevPortalResultCodeEnum),
 * a message and optional data. DevPortalServiceResultBuilder creates it.
 */
package kd.bos.devportal.api;

/**
 * 服务返回结果
 */
public class DevPortalServiceResult<T> {
    private Boolean success;
    private String code;
    private String message;
    private T data;

    public DevPortalServiceResult(Boolean success, String code, String message) {
        this(success, code, message, null);
    }

    public DevPortalServiceResult(Boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
