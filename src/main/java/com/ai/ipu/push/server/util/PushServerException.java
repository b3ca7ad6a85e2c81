/*
 * Unchecked exception for push-service failures, with an optional code. Only the (message, code)
 * constructor sets the code, so getCode() returns null for an exception built any other way.
 */
package com.ai.ipu.push.server.util;

/**
 * Push服务异常
 */
public class PushServerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private String code;

    public PushServerException(String message) {
        super(message);
    }

    public PushServerException(Throwable cause) {
        super(cause);
    }

    public PushServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PushServerException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
