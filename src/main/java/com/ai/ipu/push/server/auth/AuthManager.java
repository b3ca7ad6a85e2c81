/*
 * Holds one process-wide IAuthenticator. getAuthenticator creates a DefaultAuthenticator on first
 * use, and registerAuthenticator swaps in another authenticator that later callers receive.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.impl.DefaultAuthenticator;

/**
 * 认证管理器，提供获取认证器和注册认证器功能
 */
public class AuthManager {
    protected final static transient ILogger log = IpuLoggerFactory.createLogger(AuthManager.class);
    private static volatile IAuthenticator authenticator;

    /**
     * 获取当前认证器，默认为{@link DefaultAuthenticator}
     */
    public static IAuthenticator getAuthenticator() {
        // This is double-checked creation: the volatile field lets the unlocked first read see a
        // fully built instance. Registering null makes the next call create a default again.
        if (authenticator == null) {
            synchronized (IAuthenticator.class) {
                if (authenticator == null) {
                    authenticator = new DefaultAuthenticator();
                }
            }
        }
        return authenticator;
    }

    /**
     * 注册一个认证器，替换当前的认证器
     */
    public static void registerAuthenticator(IAuthenticator auth) {
        authenticator = auth;
    }

}
