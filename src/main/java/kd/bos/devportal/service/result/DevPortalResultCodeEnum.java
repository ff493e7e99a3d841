/*
 * Defines the fixed outcome statuses for dev portal service results. Each constant pairs a success
 * flag and a string code with a multi-language bridge, and its display text is loaded from that
 * bridge on every call.
 */
package kd.bos.devportal.service.result;

import kd.bos.service.MultiLangEnumBridge;

/**
 * 返回结果状态枚举
 */
public enum DevPortalResultCodeEnum {
    /**
     * Only SUCCESS carries true and code 200; the other constants carry false with codes 500, 501
     * and 502.
     */
    SUCCESS(true, "200", new MultiLangEnumBridge("授权成功", "DevPortalResultCodeEnum_0", "bos-mservice-devportal")),
    ERROR(false, "500", new MultiLangEnumBridge("授权失败", "DevPortalResultCodeEnum_1", "bos-mservice-devportal")),
    ERROR_NOPERMISSION(false, "501", new MultiLangEnumBridge("没有权限", "DevPortalResultCodeEnum_2", "bos-mservice-devportal")),
    ERROR_PARAM(false, "502", new MultiLangEnumBridge("参数异常", "DevPortalResultCodeEnum_3", "bos-mservice-devportal"));

    private Boolean success;
    private String code;
    private String message;

    private MultiLangEnumBridge bridge = null;

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }


    /**
     * The text comes from the bridge on each call rather than from a stored field, so getMessage
     * and getName return the same localized text.
     */
    public String getMessage() {
        return this.bridge.loadKDString();
    }

    public String getName() {
        return this.bridge.loadKDString();
    }


    DevPortalResultCodeEnum(Boolean success, String code, MultiLangEnumBridge bridge) {
        this.success = success;
        this.code = code;
        this.bridge = bridge;
    }
}
