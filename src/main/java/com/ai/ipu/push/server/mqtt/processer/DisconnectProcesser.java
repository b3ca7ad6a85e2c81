/*
 * Answers DISCONNECT with whatever NettyMqttUtil builds from the incoming message. When logging is
 * enabled it also logs the client id stored on the channel; nothing else on the channel is changed
 * here.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 断开连接处理
 */
public class DisconnectProcesser implements IMqttProcesser {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(DisconnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		if (PushConfig.getEnableLog()) {
			log.debug("disconnect by " + NettyAttrUtil.takeClientId(ctx.channel()));
		}
		return NettyMqttUtil.createMqttDisconnectMessage(message);
	}

}
