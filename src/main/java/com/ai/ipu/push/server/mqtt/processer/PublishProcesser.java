/*
 * Receives PUBLISH messages and branches on the QoS level in the fixed header. The QoS 0 and QoS 1
 * paths both count the message, optionally log it, and hand a copy to a topic handler chosen
 * through TopicActionConfig, falling back to the default handler. Only the QoS 1 path can return a
 * reply: a PUBACK when the topic is configured to flush, otherwise null.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.UnsupportedEncodingException;

/**
 * 发布消息处理类
 */
public class PublishProcesser implements IMqttProcesser {
	private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

	@Override
	public MqttMessage process(final ChannelHandlerContext ctx, MqttMessage msg) {
		Channel channel = ctx.channel();
		// QoS 1 returns its result directly; every other branch falls through to return null.
		MqttQoS qos = msg.fixedHeader().qosLevel();
		switch (qos) {
			case AT_MOST_ONCE:
				// at most once
				receivedPublishQos0(channel, msg);
				break;
			case AT_LEAST_ONCE:
				// at least
				return receivedPublishQos1(channel, msg);
			case EXACTLY_ONCE:
				// exactly
				receivedPublishQos2(channel, msg);
				break;
			default:
				break;
		}
		return null;
	}

	private void receivedPublishQos0(Channel channel, MqttMessage msg) {
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		recordReceiveLog(channel, publishMessage);
		String topic = publishMessage.variableHeader().topicName();
		// 定制化处理
		dealDefineReceive(topic, channel, publishMessage);
	}

	private void recordReceiveLog(Channel channel, MqttPublishMessage publishMessage) {
		// The shared receive counter grows on every message. Because of the inner check, a line is
		// written only when logging is enabled. The payload is logged from copy(), so the original
		// buffer's reader index is left for the topic handler.
		MqttEntityManager.getMessageCounter().addAndGetReceiveCount();
		if (MqttEntityManager.getMessageCounter().getReceiveCount().intValue() % 1000 == 0 || PushConfig.getEnableLog()) {
			try {
				if (PushConfig.getEnableLog()) {
					log.info("###10###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###"
							+ MqttEntityManager.getMessageCounter().getReceiveCount() + "###" + NettyMqttUtil.transByteBufToString(publishMessage.payload().copy()) + "###"
							+ System.currentTimeMillis());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 定制化处理
	 *
	 * @param topic
	 * @param channel
	 * @param publishMessage
	 */
	private void dealDefineReceive(String topic, Channel channel, MqttPublishMessage publishMessage) {
		// The lookup key is the part of the topic before the first dash, so chat-42 gives chat. A
		// topic with no dash, or one starting with a dash such as -x, is looked up whole. A null
		// or empty class name routes to the default handler. Each handler gets
		// publishMessage.copy(), an independent buffer. Exceptions are logged and swallowed, so
		// the QoS 1 ack step still runs.
		try {
			String className;
			if (topic != null && topic.indexOf("-") > 0) {
				className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
			} else {
				className = TopicActionConfig.getClass(topic);
			}
			if (className != null && !"".equals(className)) {
				ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(className);
				if (topicResponse != null) {
					topicResponse.doResponse(topic, channel, publishMessage.copy());
				}
			} else {
				ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();
				if (defaultTopicResponse != null) {
					defaultTopicResponse.doResponse(topic, channel, publishMessage.copy());
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
		}
	}

	/**
	 * The topic handler runs before the ack is built, so the PUBACK waits until dispatch returns.
	 * A topic whose isFlush is false gets no PUBACK. If the channel is already closed, the thrown
	 * exception is caught below and logged, and null is returned, so nothing is written.
	 */
	private MqttPubAckMessage receivedPublishQos1(Channel channel, MqttMessage msg) {
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		recordReceiveLog(channel, publishMessage);
		String topic = publishMessage.variableHeader().topicName();
		// 定制化处理
		dealDefineReceive(topic, channel, publishMessage);
		try {
			if (!TopicActionConfig.isFlush(topic)) {
				return null;
			}
			MqttPubAckMessage pubAckMessage = NettyMqttUtil.createMqttPubAckMessage(publishMessage);
			if (!channel.isOpen()) {
				String clientId = NettyAttrUtil.takeClientId(channel);
				throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
			}
			if (PushConfig.getEnableLog()) {
				log.debug("PubAck header:" + pubAckMessage.fixedHeader().toString() + pubAckMessage.variableHeader().toString());
			}
			return pubAckMessage;
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
		}
		return null;
	}

	private void receivedPublishQos2(Channel channel, MqttMessage msg) {

	}

}
