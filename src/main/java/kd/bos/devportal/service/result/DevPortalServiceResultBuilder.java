/*
 * Builds DevPortalServiceResult objects from DevPortalResultCodeEnum constants by copying a
 * constant's success flag, code and localized text into a new result. Overloads let callers
 * replace the text or attach data.
 */
package kd.bos.devportal.service.result;

import kd.bos.devportal.api.DevPortalServiceResult;

/**
 * 返回结果构造器
 */
public class DevPortalServiceResultBuilder {

    /**
     * Always uses SUCCESS, so the result carries true, code 200 and the success text alongside
     * data.
     */
    public static <T> DevPortalServiceResult<T> success(T data) {
        return new DevPortalServiceResult(
                DevPortalResultCodeEnum.SUCCESS.getSuccess(),
                DevPortalResultCodeEnum.SUCCESS.getCode(),
                DevPortalResultCodeEnum.SUCCESS.getMessage(),
                data
        );
    }

    /**
     * Uses the three-argument constructor, so no data is attached; it gives the same result as
     * errorOf(ERROR).
     */
    public static <T> DevPortalServiceResult<T> error() {
        return new DevPortalServiceResult(
                DevPortalResultCodeEnum.ERROR.getSuccess(),
                DevPortalResultCodeEnum.ERROR.getCode(),
                DevPortalResultCodeEnum.ERROR.getMessage()
        );
    }

    /**
     * Any constant is accepted, so passing SUCCESS yields true and code 200 despite the method
     * name.
     */
    public static <T> DevPortalServiceResult<T> errorOf(DevPortalResultCodeEnum resultCodeEnum) {
        return new DevPortalServiceResult(
                resultCodeEnum.getSuccess(),
                resultCodeEnum.getCode(),
                resultCodeEnum.getMessage()
        );
    }

    /**
     * The given message replaces the enum's loaded text, while the flag and code still come from
     * resultCodeEnum.
     */
    public static <T> DevPortalServiceResult<T> errorOf(DevPortalResultCodeEnum resultCodeEnum, String message) {
        return new DevPortalServiceResult(
                resultCodeEnum.getSuccess(),
                resultCodeEnum.getCode(),
                message
        );
    }

    /**
     * Combines a caller-supplied message with data, keeping the flag and code of resultCodeEnum.
     */
    public static <T> DevPortalServiceResult<T> errorOf(DevPortalResultCodeEnum resultCodeEnum, String message, T data) {
        return new DevPortalServiceResult(
                resultCodeEnum.getSuccess(),
                resultCodeEnum.getCode(),
                message,
                data
        );
    }

}
