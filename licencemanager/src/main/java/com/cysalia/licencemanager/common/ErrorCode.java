/*
 * Lists the failure kinds of the licence service; each holds the Chinese message that
 * LicenceException uses as its text and that the tests compare with the response body.
 */
package com.cysalia.licencemanager.common;

/**
 * 错误码
 */
public enum ErrorCode {
    GET_LICENCECODE_ERROR("获取许可码失败"),
    NO_LICENCE_FOUND("未找到许可文件"),
    GET_APPLYCODE_ERROR("获取注册码失败"),
    VARIFY_LICENCE_ERROR("验证许可失败"),
    PARSE_LICENCE_FAILED("解析许可失败"),
    GET_UNIQUE_ID_ERROR("获取机器唯一标识失败");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
