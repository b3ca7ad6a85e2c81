/*
 * Handles a client's PUBACK. It reads the client id saved on the channel at connect and casts the
 * message to MqttPubAckMessage. It then passes the channel and the ack to the IQosReceiveResponse
 * from QosManager. It always returns null, so no reply is written.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.qos.IQosReceiveResponse;
import com.ai.ipu.push.server.qos.QosManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import org.apache.log4j.Logger;

/**
 * 发布确认包Ack处理
 */
public class PublishAckProcesser implements IMqttProcesser {
	protected final Logger logger = Logger.getLogger(PublishAckProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		Channel channel = ctx.channel();
		if (PushConfig.getEnableLog()) {
			logger.info("receive PubAck..........");
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		if (PushConfig.getEnableLog()) {
			logger.debug("clientId[" + clientId + "],Channel[" + channel + "]接收到publishAck~");
		}
		MqttPubAckMessage pubAckMessage = (MqttPubAckMessage) msg;
		if (PushConfig.getEnableLog()) {
			logger.info("puback head:" + pubAckMessage.fixedHeader().toString() + ","
					+ pubAckMessage.variableHeader().toString());
		}
		IQosReceiveResponse qosResponse = QosManager.getQosReceiveResponse();
		// An exception from the QoS handler is printed and swallowed, so it never propagates out
		// of process.
		try {
			qosResponse.doResponse(channel, pubAckMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
