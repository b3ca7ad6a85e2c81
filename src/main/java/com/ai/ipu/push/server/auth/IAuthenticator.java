package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

/**
 * 认证接口，客户端连接需通过认证
 */
public interface IAuthenticator {
    /**
     * 校验用户名和密码
     * @param clientId 客户端id
     * @param username 用户名
     * @param password 密码
     * @param channel 通道
     * @param payload 载荷内容
     * @return 认证是否通过
     */
    boolean checkValid(Channel channel,String clientId, String username, String password,byte[] payload);
}
