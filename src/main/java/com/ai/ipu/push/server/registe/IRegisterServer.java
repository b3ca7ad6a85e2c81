/*
 * Contract for announcing this push server's host, MQTT port and HTTP port to a management URL.
 */
package com.ai.ipu.push.server.registe;

/**
 * 将推送服务注册至管理服务
 *
 */
public interface IRegisterServer {
    void register(String pushMgmtServerUrl, String host, int mqttPort, int httpPort) throws Exception;
}
