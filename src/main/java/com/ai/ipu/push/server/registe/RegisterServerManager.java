/*
 * Registers this node with the management service, using the "mgmtServer" config value and the
 * ports MqttServer reports.
 */
package com.ai.ipu.push.server.registe;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.impl.RegisterServer;

/**
 * 服务注册
 *
 */
public class RegisterServerManager {
    private static IRegisterServer registerServer;

    public static void register(INettyServer nettyServer, String host) throws Exception {
        // The default RegisterServer is built only when none was injected; once one exists, later
        // nettyServer arguments are ignored.
        if (registerServer == null) {
            registerServer = new RegisterServer(nettyServer);
        }
        String pushMgmtServerUrl = PushConfig.getValue("mgmtServer");
        registerServer.register(pushMgmtServerUrl, host, MqttServer.getMqttPort(), MqttServer.getHttpPort());
    }

    public static void register(IRegisterServer registerServer) {
        RegisterServerManager.registerServer = registerServer;
    }
}
