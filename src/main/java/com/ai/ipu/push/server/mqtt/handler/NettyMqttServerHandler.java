/*
 * Netty inbound handler, shared across channels, that sends each decoded MQTT message to
 * processors looked up by message type. An optional define processor wraps the standard one with
 * three hooks: doStart can stop before processing, doProcesser can stop after processing but
 * before the reply is sent, and doEnd runs last. The ack returned by the processor is written
 * back, and a DISCONNECT ack closes the channel once it is flushed. When a channel closes, a
 * disconnect record is logged, optionally sent over UDP, and the client's channel attributes are
 * released.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * netty mqtt handler .
 */
@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {

	final static		transient	ILogger	log				= IpuLoggerFactory.createLogger(NettyMqttServerHandler.class
	        .getName());
																

	private boolean isDebug = false;
	
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		
		if(PushConfig.getEnableLog()) {
			log.debug("连上可用连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
		}

	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		
		// Passes the event down the pipeline before this handler's own cleanup.
		super.channelInactive(ctx);
		// The record reads the client id from the channel, so it is built before releaseClient
		// runs.
		logDisconnect(ctx.channel());
		NettyAttrUtil.releaseClient(ctx.channel());
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
		// Assumes an MQTT decoder earlier in the pipeline; any other object throws
		// ClassCastException, which Netty routes to exceptionCaught.
		MqttMessage msg = (MqttMessage) message;
		// A null message or one without a fixed header is dropped and nothing is written back.
		if (msg == null || msg.fixedHeader() == null) {
			log.debug("receive " + (msg == null ? "msg is null":"msg.fixedHeader is null"));
			return;
		}

		IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
		if (defineProcesser != null) {
			// When doStart returns false, the standard processor, the ack and doEnd are all
			// skipped.
			boolean isContinue = defineProcesser.doStart(ctx, msg);
			if (!isContinue) {
				if(PushConfig.getEnableLog()) {
					log.debug("return by"+msg.fixedHeader().messageType()+"::doStart");
				}
				return;
			}
		}

		// With no processor registered for the type, the message is dropped, and doEnd is not
		// called either.
		IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
		if (processer == null) {
			if(PushConfig.getEnableLog()) {
				log.debug("return by "+msg.fixedHeader().messageType()+"::unknown messageType");
			}
			return;
		}

		// The ack may be null; in that case nothing is written, but doEnd still runs.
		MqttMessage ackMessage = processer.process(ctx, msg);
		if(PushConfig.getEnableLog()) {
			log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
		}
		
		if (defineProcesser != null) {
			if(PushConfig.getEnableLog()) {
				log.debug("enter doProcesser");
			}
			// doProcesser sees the ack before it is sent; returning false suppresses both the ack
			// and doEnd.
			boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
			if (!isContinue) {
				if(PushConfig.getEnableLog()) {
					log.debug("return by "+msg.fixedHeader().messageType()+"::defineProcesser return");
				}
				return;
			}
		}
		
		// The ack is written only while the channel is open.
		if (ackMessage != null && ctx.channel().isOpen()) {
			if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
				if(PushConfig.getEnableLog()) {
					log.debug("disconnect by :"+ackMessage);
				}
				// CLOSE shuts the channel once the write completes, whether or not it succeeded;
				// other acks close the channel only if the write fails.
				ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
			} else {
				if(PushConfig.getEnableLog()) {
					log.debug("send ackMessage by :"+ackMessage);
				}
				ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		}
		
		if (defineProcesser != null) {
			if(PushConfig.getEnableLog()) {
				log.debug("enter doEnd by "+msg.fixedHeader().messageType());
			}
			// doEnd gets the same message and ack, and runs even when the ack was not written
			// because the channel had closed.
			defineProcesser.doEnd(ctx, msg, ackMessage);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try {
			// Only a ReadTimeoutException wrapped as the cause matches; one passed in directly
			// does not.
			if (cause.getCause() instanceof ReadTimeoutException) {
				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE,
				        false, 0);
				MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
				// 返回客户端消息
				ctx.write(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
		// The channel is closed for every exception, which fires channelInactive and its cleanup.
		cause.printStackTrace();
		ctx.close();
	}
	
	private void logDisconnect(Channel channel) {	
		
		try {
			// A UDP copy is sent only when both udpLogHost and udpLogPort are configured. The
			// record is a run of "key:value##" pairs.
			String udpHost = PushConfig.getValue("udpLogHost");
			String udpPort = PushConfig.getValue("udpLogPort");
			
			StringBuilder udpLog = new StringBuilder();
			udpLog.append("event:").append("断开连接").append("##");
			udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append("##");
			udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append("##");
			udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
			udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
			udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
			udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");		
			if(udpHost != null && udpPort != null) {
				UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
			}	
			if(PushConfig.getEnableLog()) {
				log.debug(udpLog.toString());
			}
		}catch(Exception e) {
			// A bad port such as a non-numeric value throws NumberFormatException. It is caught
			// here, so channelInactive still goes on to releaseClient.
			e.printStackTrace();
		}
	}
}
