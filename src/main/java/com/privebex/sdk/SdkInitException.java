package com.privebex.sdk;

/** Thrown by init when the SDK cannot start; errorCode is also reported in OnInitResult. */
public class SdkInitException extends RuntimeException {
    private final String errorCode;

    public SdkInitException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
