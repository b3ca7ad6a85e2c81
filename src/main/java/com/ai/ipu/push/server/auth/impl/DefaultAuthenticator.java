/*
 * Accepts a connection whenever the user name is non-empty. The channel, client id, password and
 * payload are not consulted, so a null or empty name is the only way to be refused.
 */
package com.ai.ipu.push.server.auth.impl;

import com.ai.ipu.push.server.auth.IAuthenticator;

import io.netty.channel.Channel;

/**
 * 默认认证器：用户名不为空即通过
 */
public class DefaultAuthenticator implements IAuthenticator {

    @Override
    public boolean checkValid(Channel channel, String clientId, String username, String password, byte[] payload) {
        return username != null && username.length() > 0;
    }
}
