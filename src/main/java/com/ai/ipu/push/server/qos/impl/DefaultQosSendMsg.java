/*
 * Fallback send handler that QosManager hands out until another is set; sendMsg does nothing.
 */
package com.ai.ipu.push.server.qos.impl;

import com.ai.ipu.push.server.qos.IQosSendMsg;

import io.netty.channel.Channel;

/**
 * 默认不做处理
 */
public class DefaultQosSendMsg implements IQosSendMsg {

    @Override
    public void sendMsg(Channel channel) throws Exception {

    }
}
