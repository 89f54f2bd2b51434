/*
 * Unchecked exception tied to one ErrorCode; its message is that code's text, and getErrorCode
 * returns the code itself.
 */
package com.cysalia.licencemanager.common;

/**
 * 许可异常, 消息取自错误码
 */
public class LicenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public LicenceException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
