package com.ai.ipu.push.server.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

/**
 * 接收响应
 */
public interface IQosReceiveResponse {

	/**
	 * 执行方法
	 * @param channel
	 * @param pubAckMessage
	 * @throws Exception
	 */
	public void doResponse(Channel channel, MqttPubAckMessage pubAckMessage) throws Exception;
}
