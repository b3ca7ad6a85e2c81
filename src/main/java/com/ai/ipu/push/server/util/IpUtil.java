/*
 * Reads the numeric IP text and the port from a channel's remote and local socket addresses, and
 * the address of the local machine.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * IP地址工具
 */
public class IpUtil {

    /**
     * Each of these methods assumes the channel's address is an InetSocketAddress, as it is for
     * TCP socket channels. The host is returned as IP text, not as a resolved name.
     */
    public static String getRemoteHost(Channel channel) {
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }

    public static int getRemotePort(Channel channel) {
        return ((InetSocketAddress) channel.remoteAddress()).getPort();
    }

    public static String getLocalHost(Channel channel) {
        return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
    }

    public static int getLocalPort(Channel channel) {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /**
     * @return 本机地址
     */
    public static String getHostAddress() throws UnknownHostException {
        // This resolves the machine's own host name first, so the result depends on name
        // resolution and can be a loopback address.
        return InetAddress.getLocalHost().getHostAddress();
    }
}
