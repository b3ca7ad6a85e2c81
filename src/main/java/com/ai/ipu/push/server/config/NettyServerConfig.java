/*
 * Exposes Netty channel options and timeouts as typed getters over static string fields. A static
 * block first loads the bundled netty_server properties, then overlays a top-level netty_server
 * file, or mqtt_server if that file cannot be loaded. Failures are logged rather than thrown, so
 * the class still loads.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.file.ResourceBundleUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.MqttServer;

/*====================================================================
ResourceBundle.properties文件内容说明
====================================================================
SO_BACKLOG			设置连接请求队列的长度 ， 作用于服务端接收连接的线程
SO_REUSEADDR		设置允许重复使用本地地址端口(TIME_WAIT)
TCP_NODELAY			服务端接收客户端发送请求尽可能发送报文立即响应
SO_KEEPALIVE		设置保持连接检测对方主机是否崩溃，避免（半）打开连接占用系统资源
CHANNEL_CONN_TIMEOUT	CHANNEL超时时间
CHANNEL_IDLE_TIMEOUT	CHANNEL空闲超时时间
====================================================================*/
public class NettyServerConfig {
    private static final ILogger logger = IpuLoggerFactory.createLogger(NettyServerConfig.class);
    private static String SO_BACKLOG;
    private static String SO_REUSEADDR;
    private static String TCP_NODELAY;
    private static String SO_KEEPALIVE;
    private static String CHANNEL_CONN_TIMEOUT;
    private static String CHANNEL_IDLE_TIMEOUT;

    static {
        try{
            //必须初始化为默认的netty_server.properties
            ResourceBundleUtil.initialize("com/ai/ipu/push/server/config/netty_server",
                    NettyServerConfig.class);
            // The order sets precedence: mqtt_server is only tried when netty_server fails, so it
            // never overrides netty_server.
            try {
                //若已经初始化过，则将会被新文件覆盖。但其优先级比“mqtt_server.properties”高
                ResourceBundleUtil.initialize("netty_server", NettyServerConfig.class);
            }catch(Exception e){
                try {
                    //若已经初始化过，则将会被新文件覆盖。但其优先级比“netty_server.properties”低
                    ResourceBundleUtil.initialize("mqtt_server", NettyServerConfig.class);
                }catch(Exception e1){
                    logger.info("netty_server自定义配置文件未定义");
                }
            }
        }catch(Exception e){
            // Reached only when the bundled defaults fail to load; the message is prefixed with
            // the MQTT port taken from MqttServer.
            logger.error(MqttServer.getMqttPort()+"配置文件加载失败:"+e.getMessage(),e);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException when the field is null or not a number.
     */
    public static int getSoBacklog() {
        return Integer.parseInt(SO_BACKLOG);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; null or any other text
     * gives false.
     */
    public static boolean getSoReuseaddr() {
        return Boolean.parseBoolean(SO_REUSEADDR);
    }

    public static boolean getTcpNodelay() {
        return Boolean.parseBoolean(TCP_NODELAY);
    }

    public static boolean getSoKeepalive() {
        return Boolean.parseBoolean(SO_KEEPALIVE);
    }

    public static int getChannelConnTimeout() {
        return Integer.parseInt(CHANNEL_CONN_TIMEOUT);
    }

    public static int getChannelIdleTimeout() {
        return Integer.parseInt(CHANNEL_IDLE_TIMEOUT);
    }
}
