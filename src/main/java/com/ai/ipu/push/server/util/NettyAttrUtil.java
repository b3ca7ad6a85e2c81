/*
 * Stores and reads per-connection MQTT data, namely keep-alive, client identifier, clean-session
 * flag and user name, as Netty channel attributes. It also tears down a client's cluster route and
 * session when the connection is released. The typed keys are built once from the string
 * constants, and AttributeKey.valueOf returns the same key for the same name, so any code using
 * these names reaches the same slot on a channel.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * Netty连接属性工具
 *
 *
 */
public class NettyAttrUtil {

    public static final String ATTR_KEEP_ALIVE = "keepAlive";

    public static final String ATTR_CLIENTID = "ClientId";

    public static final String ATTR_CLEAN_SESSION = "cleanSession";

    public static final String ATTR_USERNAME = "username";

    public static final String ATTR_CHANNEL_STATUS = "channelStatus";

    /**
     * Keys are typed, so the keep-alive slot holds an Integer and the clean-session slot holds a
     * Boolean.
     */
    private static final AttributeKey<Integer> ATTR_KEY_KEEPALIVE = AttributeKey.valueOf(ATTR_KEEP_ALIVE);

    private static final AttributeKey<Boolean> ATTR_KEY_CLEANSESSION = AttributeKey.valueOf(ATTR_CLEAN_SESSION);

    private static final AttributeKey<String> ATTR_KEY_CLIENTID = AttributeKey.valueOf(ATTR_CLIENTID);

    private static final AttributeKey<String> ATTR_KEY_USERNAME = AttributeKey.valueOf(ATTR_USERNAME);

    /**
     * 取得连接属性
     *
     * @param channel
     * @param key
     * @return
     */
    public static <Type> Type getAttribute(Channel channel, AttributeKey<Type> key) {
        // channel.attr creates the attribute on first access, so reading a key that was never set
        // yields null rather than failing.
        Attribute<Type> attr = channel.attr(key);
        return attr.get();
    }

    /**
     * 保存连接属性
     *
     * @param channel
     * @param key
     * @param value
     */
    public static <Type> void setAttribute(Channel channel, AttributeKey<Type> key, Type value) {
        channel.attr(key).set(value);
    }

    /**
     * 保存保持永续连接时间
     *
     * @param channel
     * @param keepAlive
     */
    public static void saveKeepAlive(Channel channel, int keepAlive) {
        channel.attr(ATTR_KEY_KEEPALIVE).set(keepAlive);
    }

    /**
     * 取得保持永续连接时间
     *
     * @param channel
     * @return 保持永续连接时间
     */
    public static int takeKeepAlive(Channel channel) {
        // The stored Integer is unboxed here, so saveKeepAlive must have run on this channel
        // first.
        return getAttribute(channel, ATTR_KEY_KEEPALIVE);
    }

    /**
     * 保存是否孤立连接
     *
     * @param channel
     * @param cleanSession
     */
    public static void saveCleanSession(Channel channel, boolean cleanSession) {
        channel.attr(ATTR_KEY_CLEANSESSION).set(cleanSession);
    }

    /**
     * @param channel
     * @return 是否孤立连接
     */
    public static boolean isCleanSession(Channel channel) {
        // Same unboxing precondition as the keep-alive read: saveCleanSession must come before
        // this call.
        return getAttribute(channel, ATTR_KEY_CLEANSESSION);
    }

    /**
     * 保存客户端标识
     *
     * @param channel
     * @param clientId
     */
    public static void saveClientId(Channel channel, String clientId) {
        channel.attr(ATTR_KEY_CLIENTID).set(clientId);
    }

    /**
     * @param channel
     * @return 客户端标识
     */
    public static String takeClientId(Channel channel) {
        // Returns null until saveClientId has been called on this channel.
        return getAttribute(channel, ATTR_KEY_CLIENTID);
    }

    /**
     * 保存登录用户名
     *
     * @param channel
     * @param username
     */
    public static void saveUserName(Channel channel, String username) {
        channel.attr(ATTR_KEY_USERNAME).set(username);
    }

    /**
     * @param channel
     * @return 登录用户名
     */
    public static String takeUserName(Channel channel) {
        return getAttribute(channel, ATTR_KEY_USERNAME);
    }

    /**
     * 释放客户端
     *
     * @param channel
     */
    public static void releaseClient(Channel channel) {
        // A null or empty client identifier means there is nothing registered to clean, so both
        // cleanup steps are skipped.
        String clientId = NettyAttrUtil.takeClientId(channel);
        if (clientId != null && !"".equals(clientId)) {
            // 清理路由信息
            try {
                // Route entries are removed only in cluster mode; any failure is printed and
                // swallowed so the session cleanup below still runs.
                if (PushConfig.isCluster()) {
                    ServerRouteManager.unregisterRouteServer(clientId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        
        // Runs after the route step whatever the cluster mode or route outcome, handing the
        // channel along with the identifier.
        if (clientId != null && !"".equals(clientId)) {
            // 清理Session
            MqttEntityManager.unregisterClientId(clientId, channel);
        }
    }

}
