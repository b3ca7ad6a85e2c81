/*
 * Wraps one Netty channel as a push session whose id is the channel id's long text. The heartbeat
 * and account setters write both the field and a channel attribute. The generic attribute methods
 * read and write channel attributes by string key, doing nothing or returning null or false when
 * there is no channel. Host, bind time and device details are plain fields.
 */
package com.ai.ipu.push.server.session;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 会话
 *
 */
public class PushSession {
    /**
     * These keys let code holding only the Channel read the account and heartbeat; setBindTime
     * keeps bind time only in the field.
     */
    public static final AttributeKey<String> KEY_ACCOUNT = AttributeKey.valueOf("account");
    public static final AttributeKey<Long> KEY_HEARTBEAT = AttributeKey.valueOf("heartbeat");
    public static final AttributeKey<Long> KEY_BIND_TIME = AttributeKey.valueOf("bindtime");

    private Channel channel;
    private String sessionId;
    private Long heartbeat;
    private String host; // 主机IP
    private String account; // 用户Account，登录成功时保存
    private Long bindTime;
    private String deviceId;
    private String deviceType;
    private String deviceModel;

    public PushSession(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
        // asLongText gives an id unique to the channel, and DefaultSessionManager uses it as its
        // reverse-map key.
        this.sessionId = channel.id().asLongText();
    }

    public Channel getChannel() {
        return channel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Long getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(Long heartbeat) {
        if (channel != null) {
            Attribute<Long> attribute = channel.attr(KEY_HEARTBEAT);
            attribute.set(heartbeat);
        }
        this.heartbeat = heartbeat;
    }

    public Object getAttribute(String key) {
        if (channel != null) {
            // AttributeKey.valueOf returns the same key for the same name, so a given string key
            // reaches the same attribute on every call.
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            return attribute.get();
        }
        return null;
    }

    public void setAttribute(String key, Object value) {
        if (channel != null) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            attribute.set(value);
        }
    }

    public void removeAttribute(String key) {
        if (channel != null) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            // Clearing to null is what contains() later reads as absent.
            attribute.set(null);
        }
    }

    public boolean contains(String key) {
        if (channel != null) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            return attribute.get() != null;
        }
        return false;
    }

    /**
     * 会话主机是否为本机
     */
    public boolean isLocalhost() {
        // Compares the local host's resolved address with the stored host string; a null host or a
        // resolution failure gives false.
        try {
            String ip = InetAddress.getLocalHost().getHostAddress();
            return ip.equals(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Equal only when the argument's host is this machine and both session id and host match; a
     * session from another host never equals anything as the argument.
     */
    public boolean equals(Object o) {
        if (o instanceof PushSession) {
            PushSession t = (PushSession) o;
            if (!t.isLocalhost()) return false;
            if ((t.getSessionId().equals(sessionId)) && (t.getHost().equals(this.host))) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Keeps the KEY_ACCOUNT channel attribute in step with the field;
     * DefaultSessionManager.putSession calls this when storing.
     */
    public void setAccount(String account) {
        if (channel != null) {
            Attribute<String> attribute = channel.attr(KEY_ACCOUNT);
            attribute.set(account);
        }
        this.account = account;
    }

    public Long getBindTime() {
        return bindTime;
    }

    public void setBindTime(Long bindTime) {
        this.bindTime = bindTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}
