/*
 * Posts a RegisterPushServer action to the management URL on a background thread and retries on
 * failure. A negative X_RESULTCODE or any exception sleeps ten seconds, increments the attempt
 * counter and calls register again. Once the counter reaches three, the Netty server is shut down
 * and the JVM exits.
 */
package com.ai.ipu.push.server.registe.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.IRegisterServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务注册默认实现
 *
 */
public class RegisterServer implements IRegisterServer {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(RegisterServer.class);
    private INettyServer nettyServer;
    /**
     * Failed-attempt counter, shared across retries because failed() calls register on this same
     * instance.
     */
    private int count;

    public RegisterServer(INettyServer nettyServer) {
        this.nettyServer = nettyServer;
        this.count = 0;
    }

    @Override
    public void register(final String url, final String host, final int mqttPort, final int httpPort) throws Exception {

        // Trace: attempts fail at count 0, 1 and 2, leaving count at 3, so the fourth call gives
        // up. Shutdown errors are only logged, and exit code -1 ends the process.
        if (count >= 3) {
            log.error(MqttServer.getMqttPort() + " 推送管理服务注册失败，启动失败");
            try {
                nettyServer.shutdown();
            } catch (Exception e1) {
                log.error(MqttServer.getMqttPort() + " " + e1.getMessage());
            }
            System.exit(-1);
            return;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("action", "RegisterPushServer");
        IData data = new DataMap();
        data.put("server_register_key", PushConfig.getValue("serverRegisterKey"));
        data.put("host", host);
        data.put("mqttPort", mqttPort);
        data.put("httpPort", httpPort);

        // The data map is serialized to one string and sent as a single "data" parameter next to
        // "action".
        param.put("data", data.toString());

        // The request runs on a new thread, so register returns at once. Each retry's ten-second
        // sleep runs on the thread that failed, and the retry starts yet another thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String response = UnirestUtil.requestByPost(url, param);
                    IData result = new DataMap(response);
                    if (result.getInt("X_RESULTCODE") < 0) {
                        failed(url, host, mqttPort, httpPort);
                    }
                    else {
                        if (PushConfig.getEnableLog()) {
                            log.info("推送服务[" + host + ":" + mqttPort + "]注册成功:" + result);
                        }
                    }
                } catch (Exception e) {
                    failed(url, host, mqttPort, httpPort);
                }
            }
        }).start();
    }

    public void failed(String url, String host, int mqttPort, int httpPort) {
        try {
            Thread.sleep(10000);
            this.count++;
            log.error("推送服务注册失败[" + host + ":" + httpPort + "]，再次尝试");
            register(url, host, mqttPort, httpPort);
        } catch (Exception e1) {

            log.error(MqttServer.getMqttPort() + " 注册服务异常", e1);
        }
    }
}
