/*
 * No-op base for the IMqttDefineProcesser hooks: doStart and doProcesser return true and doEnd
 * does nothing, so a subclass overrides only the hooks it needs.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public abstract class AbstractDefineProcesser implements IMqttDefineProcesser {

	@Override
	public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
		// do nothing
		return true;
	}

	@Override
	public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
		// do nothing
		return true;
	}

	@Override
	public void doEnd(ChannelHandlerContext ctx, MqttMessage msg,MqttMessage ackMessage) {
		// do nothing
	}


}
