/*
 * Hook that receives a client channel so an implementation can push QoS messages on it.
 */
package com.ai.ipu.push.server.qos;

import io.netty.channel.Channel;

/**
 * 主动发送消息
 */
public interface IQosSendMsg {

	void sendMsg(Channel channel) throws Exception;
}
