/*
 * Handles an MQTT CONNECT through to its CONNACK. process runs its checks in a fixed order:
 * decoder error, protocol level, client id, then host limit and user authentication. After the
 * checks it registers the channel in MqttEntityManager, registers a route to this server in
 * cluster mode, stores keep-alive, clean-session and client id on the channel, and sends a UDP log
 * line when configured. Each refusal writes a CONNACK with the matching return code and closes the
 * channel once that write completes. process writes every reply itself and always returns null.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnacceptableProtocolVersionException;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

/**
 * MQTT客户端连接处理类
 */
public class ConnectProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	/**
	 * Lazily built accepted CONNACK, held statically and therefore shared by all instances; see
	 * connAck.
	 */
	private static MqttConnAckMessage ACCEPTED = null;

	@Override
	public MqttMessage process(final ChannelHandlerContext ctx, MqttMessage message) {
		if (PushConfig.getEnableLog()) {
			log.debug("enter connectProcess");
		}
		Channel channel = ctx.channel();
		// A CONNECT the decoder rejected for its protocol level is answered here, before the cast
		// to MqttConnectMessage that the later steps depend on.
		if (message.decoderResult().cause() instanceof MqttUnacceptableProtocolVersionException) {
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION)).addListener(ChannelFutureListener.CLOSE);
			return null;
		}
		MqttConnectMessage msg = (MqttConnectMessage) message;
		MqttConnectPayload payload = msg.payload();
		String clientId = payload.clientIdentifier();
		// Stores the client id exactly as sent, even if empty; it is written again below once
		// validation may have replaced it with a generated id.
		NettyAttrUtil.saveClientId(channel, clientId);
		// 1.验证协议版本
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel()
				&& msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			// Only protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1) pass the check above.
			MqttConnAckMessage badProto = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION);
			ctx.writeAndFlush(badProto).addListener(ChannelFutureListener.CLOSE);
			log.error("bad protocol version:" + msg.variableHeader().version());
			return null;
		}
		// 2.验证Client Id
		if (clientId == null || clientId.length() == 0) {
			// A null or empty id is accepted only with a clean session; the server then generates
			// one, a random UUID with its dashes removed, which leaves 32 hex characters.
			if (msg.variableHeader().isCleanSession()) {
				clientId = UUID.randomUUID().toString().replace("-", "");
			} else {
				MqttConnAckMessage badId = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED);
				ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
				log.error("bad clientId:" + clientId);
				return null;
			}
		}
		// 3.验证IP
		String host = IpUtil.getRemoteHost(channel);
		// When isHostLimit returns true, authentication is skipped. Otherwise authenticate runs,
		// and on failure it has already written the refusal and the close, so null is simply
		// returned. An exception from either call refuses the client with SERVER_UNAVAILABLE.
		try {
			if (!NettyHttpUtil.isHostLimit(host) && !authenticate(ctx, msg, clientId)) {
				if (PushConfig.getEnableLog()) {
					log.debug("valid false.clientId:" + clientId);
				}
				return null;
			}
		} catch (Exception e1) {
			log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e1);
			MqttConnAckMessage badId = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE);
			ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
			return null;
		}
		// 4.保存连接信息
		NettyAttrUtil.saveClientId(channel, clientId);
		// Maps the final client id to this channel in the shared entity manager, before any
		// cluster route is registered.
		MqttEntityManager.registerClienId(clientId, channel);
		// 5.集群模式下注册路由信息
		String localHost = IpUtil.getLocalHost(channel);
		// In cluster mode a route entry pairs the client id with this server's local address and
		// HTTP port. A false result or an exception refuses the client with SERVER_UNAVAILABLE.
		try {
			if (PushConfig.isCluster()
					&& !ServerRouteManager.registerRouteServer(clientId,
					new RouteEntity(clientId, localHost, MqttServer.getHttpPort()))) {
				ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE))
						.addListener(ChannelFutureListener.CLOSE);
				if (PushConfig.getEnableLog()) {
					log.debug("cache client info error.clientId:" + clientId);
				}
				return null;
			}
		} catch (Exception e) {
			log.error("判断是否集群模式异常", e);
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE))
					.addListener(ChannelFutureListener.CLOSE);
			return null;
		}
		// 6.缓存channel信息
		if (PushConfig.getEnableLog()) {
			log.debug("save client info into jvm");
		}
		int keepAlive = msg.variableHeader().keepAliveTimeSeconds();
		// 设置心跳时间
		NettyAttrUtil.saveKeepAlive(channel, keepAlive);
		// 是否清除会话
		NettyAttrUtil.saveCleanSession(channel, msg.variableHeader().isCleanSession());
		// 保存clientId
		NettyAttrUtil.saveClientId(channel, clientId);
		// Logs the connection count when it is a multiple of 1000, 0 included, or whenever logging
		// is enabled; for example, at 2000 channels the line is written even with logging off.
		ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
		if (null != channelEntityMap && (channelEntityMap.size() % 1000 == 0 || PushConfig.getEnableLog())) {
			log.info("###11###" + localHost + ":" + IpUtil.getLocalPort(channel) + "###" + channelEntityMap.size() + "###" + System.currentTimeMillis());
		}
		// 7.记录日志
		try {
			// The UDP line is sent only when both udpLogHost and udpLogPort are configured, as
			// name:value fields separated by ##. Any failure, including a non-numeric port in
			// parseInt, is printed and ignored, so the connect still completes.
			String udpHost = PushConfig.getValue("udpLogHost");
			String udpPort = PushConfig.getValue("udpLogPort");
			if (udpHost != null && udpPort != null) {
				StringBuilder udpLog = new StringBuilder();
				udpLog.append("event:").append("建立连接").append("##");
				udpLog.append("clientId:").append(clientId).append("##");
				udpLog.append("localHost:").append(localHost).append("##");
				udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
				udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
				udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
				udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
				if (PushConfig.getEnableLog()) {
					log.debug(udpLog.toString());
				}
				UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 8.返回ConAnck消息
		log.debug("begin build connAck Message");
		// Session present is derived from the clean-session flag; an ack whose code is not
		// ACCEPTED closes the channel after the write.
		MqttConnAckMessage connAckMessage = createConnAck(clientId, msg);
		if (connAckMessage.variableHeader().connectReturnCode() != MqttConnectReturnCode.CONNECTION_ACCEPTED) {
			ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			log.debug("connAck Message return error");
			return null;
		}
		log.debug("build connAck Message success");
		if (ctx.channel().isOpen()) {
			log.debug("channel is open");
		}
		if (ctx.channel().isWritable()) {
			log.debug("channel is writable");
		}
		if (ctx.channel().isActive()) {
			log.debug("channel is active");
		}
		if (ctx.channel().isRegistered()) {
			log.debug("channel is registered");
		}
		// Written through the channel rather than ctx, so the ack passes the whole outbound
		// pipeline instead of starting at this handler; null is returned because the reply is
		// already sent.
		ctx.channel().writeAndFlush(connAckMessage);
		return null;
	}

	/**
	 * The first accepted CONNACK is built once and reused on later calls, keeping the
	 * sessionPresent value of that first call; every other return code gets a new message each
	 * time.
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
			if (ACCEPTED == null) {
				ACCEPTED = NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
			}
			return ACCEPTED;
		}
		return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
	}

	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode) {
		return connAck(returnCode, false);
	}

	/**
	 * 权限验证
	 *
	 * @param ctx
	 * @param msg
	 * @param clientId
	 * @return
	 */
	private boolean authenticate(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
		// A user name is required. The password is read only when the header flags one, and both
		// its text and byte forms go to the configured authenticator. On rejection this writes
		// BAD_USER_NAME_OR_PASSWORD, closes the channel after the write and returns false, so
		// process stops without writing again. On success the user name is saved on the channel.
		Channel channel = ctx.channel();
		// 是否有用户名
		if (msg.variableHeader().hasUserName()) {
			IAuthenticator authenticator = AuthManager.getAuthenticator();
			String password = null;
			if (msg.variableHeader().hasPassword()) {
				password = msg.payload().password();
			}
			if (!authenticator.checkValid(channel, clientId, msg.payload().userName(), password, msg.payload().passwordInBytes())) {
				ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD))
						.addListener(ChannelFutureListener.CLOSE);
				// Only on the authenticator-failure path, a channel-unregistered event is also
				// passed to the next inbound handler.
				ctx.fireChannelUnregistered();
				log.debug("valid false.clientId:" + clientId + ",userName:" + msg.payload().userName());
				return false;
			}
			NettyAttrUtil.saveUserName(channel, msg.payload().userName());
		} else {
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD))
					.addListener(ChannelFutureListener.CLOSE);
			log.debug("valid false.clientId:" + clientId + ",userName is null,variableHeader:"
					+ msg.variableHeader().toString());
			return false;
		}
		return true;
	}

	/***
	 * 创建连接响应确认包
	 *
	 * @param clientId
	 * @param msg
	 * @return
	 */
	private MqttConnAckMessage createConnAck(String clientId, MqttConnectMessage msg) {
		// Session present is the inverse of clean session: true gives false and false gives true.
		// The fixed header is a CONNACK at QoS 0 with remaining length 0 and no payload.
		boolean cleanSession = msg.variableHeader().isCleanSession();
		/**
		 * 3.2.2.2 根据CleanSession 设置Session Present标志位
		 */
		MqttMessage connAck = MqttMessageFactory.newMessage(
				new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0),
				new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_ACCEPTED, !cleanSession), null);
		return (MqttConnAckMessage) connAck;
	}

}
