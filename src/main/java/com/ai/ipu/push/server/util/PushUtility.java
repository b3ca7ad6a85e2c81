/*
 * Turns failures into PushServerException throws and finds the root cause of an exception chain.
 */
package com.ai.ipu.push.server.util;

public class PushUtility {
    /**
     * Never returns normally: a PushServerException is rethrown unchanged, and any other throwable
     * is wrapped in a new one.
     */
    public static void error(Throwable throwable) {
        if (throwable instanceof PushServerException) {
            throw (PushServerException) throwable;
        } else {
            throw new PushServerException(throwable);
        }
    }

    public static void error(String message, Throwable throwable) {
        throw new PushServerException(message, throwable);
    }

    public static void error(String message) {
        throw new PushServerException(message);
    }

    public static void error(String message, String code) {
        throw new PushServerException(message, code);
    }

    /**
     * 获取异常的根源
     *
     * @param e e
     * @return 根异常详情
     */
    public static Throwable getBottomException(Throwable e) {
        // A null argument gives null, and a throwable with no cause is returned as itself.
        if (e == null) {
            return null;
        }

        // Follows getCause to the deepest link; A caused by B caused by C returns C.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
