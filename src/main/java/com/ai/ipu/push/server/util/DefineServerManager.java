/*
 * Process-wide static registry for custom server classes stored by name, the persistent-connection
 * and HTTP listening ports, and a pass-through for registering an authenticator. Lookups use a
 * plain HashMap, so registering a name again replaces its class, and taking an unknown name
 * returns null. Both ports read 0 until they are saved.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务注册管理器
 *
 */
public class DefineServerManager {

    private static Map<String, Class<? extends INettyServer>> servers =
            new HashMap<String, Class<? extends INettyServer>>();

    private static int serverPort;

    private static int httpPort;

    /**
     * 自定义服务注册
     *
     * @param name
     * @param server
     */
    public static void registerDefineServer(String name, Class<? extends INettyServer> server) {
        servers.put(name, server);
    }

    /**
     * 取得自定义服务
     *
     * @param name
     * @return 自定义注册服务
     */
    public static Class<? extends INettyServer> takeDefineServer(String name) {
        return servers.get(name);
    }

    /**
     * 保存端口号
     *
     * @param port
     */
    public static void saveServerPort(int port) {
        serverPort = port;
    }

    /**
     * 保存端口号(Http)
     *
     * @param port
     */
    public static void saveHttpPort(int port) {
        httpPort = port;
    }

    /**
     * @return 永续连接端口
     */
    public static int takeServerPort() {
        return serverPort;
    }

    /**
     * @return Http监听端口
     */
    public static int takeHttpPort() {
        return httpPort;
    }
    
    /**
     * 注册认证器
     * @param auth
     */
    public static void registerAuthenticator(IAuthenticator auth) {
        // Delegates straight to AuthManager; this class keeps no reference to the authenticator
        // itself.
        AuthManager.registerAuthenticator(auth);
    }
}
