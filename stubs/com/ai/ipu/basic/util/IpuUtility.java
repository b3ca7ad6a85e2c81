package com.ai.ipu.basic.util;

/**
 * Stand-in for ipu-basic's IpuUtility: error() always throws, callers rely on it.
 */
public class IpuUtility {

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static void error(Throwable t) {
        throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    /**
     * @return the message of the deepest cause
     */
    public static String getBottomMessage(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }
}
