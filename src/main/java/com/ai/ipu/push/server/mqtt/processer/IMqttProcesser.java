package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * MQTT协议接口
 */
public interface IMqttProcesser {
	/**
	 * 处理方法
	 *
	 * @param channelHandlerContext
	 * @param message 消息
     * @return 返回结果
	 */
	MqttMessage process(ChannelHandlerContext channelHandlerContext, MqttMessage message);
}
