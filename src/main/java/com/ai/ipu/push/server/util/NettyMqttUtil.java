/*
 * Builds the MQTT control and publish messages the push server sends, and writes publish messages
 * to a channel. Each builder derives a fixed header from createMqttFixedHeader, pairs it with a
 * variable header and payload, and lets MqttMessageFactory produce the typed message. The PING
 * response and DISCONNECT messages are built once and then reused from static fields.
 * publishMessage is the send path: QoS 1 messages are handed to the QoS processor for
 * acknowledgement tracking before the write, and every write closes the channel if it fails.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.mqtt.qos.QosManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * MQTT消息工具类
 *
 *
 */
public class NettyMqttUtil {

    /**
     * Filled on the first getMqttDisconnectMessage call; every later call returns this same
     * object.
     */
    private static MqttMessage DISCONNECT = null;

    /**
     * Filled on the first getMqttPingRespMessage call; every later call returns this same object.
     */
    private static MqttMessage PING_RESP = null;

    /**
     * MQTT消息固定头,引用请求的固定头(部分)
     *
     * @param messageType
     *            消息类型
     * @param reqFixedHeader
     *            请求消息的固定头
     * @return 应答消息的固定头
     */
    public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType, MqttFixedHeader reqFixedHeader) {
        MqttFixedHeader result = null;
        // Each group of types treats flags differently; for example, SUBACK built with no request
        // header gets QoS 0, dup false, retain false and remaining length 0.
        switch (messageType) {
            case CONNECT:
            case CONNACK:
            case PUBACK:
                // Flags and remaining length are cleared here even when a request header is
                // supplied.
                result = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
                break;
            // 缺省是false
            case PUBREC:
            case PUBCOMP:
            case SUBACK:
            case UNSUBACK:
            case PINGREQ:
            case PINGRESP:
            case DISCONNECT:
                // When a request header is present, only its remaining length is copied; dup and
                // retain stay false and QoS stays at most once.
                if (reqFixedHeader == null) {
                    result = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
                } else {
                    result = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, reqFixedHeader.remainingLength());
                }
                break;
            case PUBREL:
            case SUBSCRIBE:
            case UNSUBSCRIBE:// 客户端订阅/取订阅
                // Request flags are copied only when the request has retain set; a SUBSCRIBE
                // header with retain false yields dup false and remaining length 0, whatever the
                // request carried.
                if ((reqFixedHeader == null) || (!reqFixedHeader.isRetain())) {
                    result = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
                } else {
                    // QoS is still forced to at most once on this branch.
                    result = new MqttFixedHeader(messageType, reqFixedHeader.isDup(), MqttQoS.AT_MOST_ONCE, reqFixedHeader.isRetain(), reqFixedHeader
                            .remainingLength());
                }
                break;
            default:
                // PUBLISH and any other unlisted type return the request header itself, which is
                // null when the one-argument overload is used.
                result = reqFixedHeader;
        }
        return result;
    }

    /**
     * MQTT消息固定头（头部）
     *
     * @param messageType
     *            消息类型
     * @return 应答消息的固定头
     */
    public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType) {
        // Through this overload, a PUBLISH type yields null because no request header is given.
        return createMqttFixedHeader(messageType, null);
    }

    /**
     * 创建CONNECT应答消息
     *
     * @param returnCode
     *            返回编号
     * @param sessionPresent
     *            是否在服务器中保持会话
     * @return CONNECT应答消息
     */
    public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        // 固定头
        MqttFixedHeader fixedHeader = NettyMqttUtil.createMqttFixedHeader(MqttMessageType.CONNACK);
        // 可变头
        MqttConnAckVariableHeader variableHeader = new MqttConnAckVariableHeader(returnCode, sessionPresent);
        // CONNACK carries no payload, so null is passed for it.
        return (MqttConnAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
    }

    /**
     * 创建PING应答消息
     *
     * @return PING应答消息
     */
    public static MqttMessage createMqttPingRespMessage(MqttMessage message) {
        // 固定头
        MqttFixedHeader fixedHeader = NettyMqttUtil.createMqttFixedHeader(MqttMessageType.PINGRESP, message.fixedHeader());
        // PINGRESP consists of the fixed header alone.
        return MqttMessageFactory.newMessage(fixedHeader, null, null);
    }

    /**
     * 取得PING应答消息
     *
     * @return PING应答消息
     */
    public static MqttMessage getMqttPingRespMessage(MqttMessage message) {
        // The argument is used only on the first call; later calls return the cached message
        // whatever header they pass.
        if (PING_RESP == null) {
            PING_RESP = createMqttPingRespMessage(message);
        }
        return PING_RESP;
    }

    /**
     * 创建DISCONNECT消息
     *
     * @return DISCONNECT消息
     */
    public static MqttMessage createMqttDisconnectMessage(MqttMessage message) {
        // 固定头
        MqttFixedHeader fixedHeader = NettyMqttUtil.createMqttFixedHeader(MqttMessageType.DISCONNECT, message.fixedHeader());
        return MqttMessageFactory.newMessage(fixedHeader, null, null);
    }

    /**
     * 取得DISCONNECT消息
     *
     * @return DISCONNECT消息
     */
    public static MqttMessage getMqttDisconnectMessage(MqttMessage message) {
        // The argument is used only on the first call; later calls return the cached message
        // whatever header they pass.
        if (DISCONNECT == null) {
            DISCONNECT = createMqttDisconnectMessage(message);
        }
        return DISCONNECT;
    }

    /**
     * 创建PUBACK应答消息
     *
     * @param message
     *            请求消息
     * @return PUBACK应答消息
     */
    public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage message) {
        // 固定头
        MqttFixedHeader fixedHeader = NettyMqttUtil.createMqttFixedHeader(MqttMessageType.PUBACK, message.fixedHeader());
        // 可变头
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        // 应答消息
        return (MqttPubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
    }

    /**
     * 创建SUBACK应答消息
     *
     * @param message
     *            请求消息
     * @param payload
     *            载荷
     * @return SUBACK应答消息
     */
    public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage message, MqttSubAckPayload payload) {
        // 固定头
        MqttFixedHeader fixedHeader = NettyMqttUtil.createMqttFixedHeader(MqttMessageType.SUBACK);
        // 可变头
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        // Echoes the SUBSCRIBE message identifier so the client can match the SUBACK, and attaches
        // the caller's granted-QoS payload.
        return (MqttSubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * 创建UNSUBACK应答消息
     *
     * @param message
     *            请求消息
     * @return UNSUBACK应答消息
     */
    public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage message) {
        // Unlike SUBACK, this passes the UNSUBSCRIBE header, so its remaining length is copied
        // into the reply.
        MqttFixedHeader fixedHeader = NettyMqttUtil.createMqttFixedHeader(MqttMessageType.UNSUBACK, message.fixedHeader());
        // The UNSUBSCRIBE message identifier is echoed so the client can pair the acknowledgement
        // with its request.
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        // Takes the topic list from the request and wraps it in a new MqttUnsubscribePayload for
        // the factory call.
        List<String> topics = message.payload().topics();
        MqttUnsubscribePayload payload = new MqttUnsubscribePayload(topics);
        return (MqttUnsubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * 创建MqttPublishMessage消息,默认是AT_MOST_ONCE
     *
     * @param topic
     *            主题
     * @param messageId
     *            消息编号
     * @param content
     *            消息内容
     * @return MqttPublishMessage消息
     */
    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content) {
        // Defaults to QoS 0, so publishMessage writes it without registering it for ACK tracking.
        return createMqttPublishMessage(topic, messageId, content, MqttQoS.AT_MOST_ONCE);
    }

    /**
     * 创建MqttPublishMessage消息
     *
     * @param topic
     *            主题
     * @param messageId
     *            消息编号
     * @param content
     *            消息内容
     * @return MqttPublishMessage消息
     */
    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content, MqttQoS qosLevel) {
        // Content is encoded with PushConstant.ENCODE into a new unpooled buffer; for example, the
        // string "hi" gives a 2-byte payload.
        ByteBuf payload = Unpooled.buffer().writeBytes(content.getBytes(Charset.forName(PushConstant.ENCODE)));
        // The cast holds because the factory returns a MqttPublishMessage for the PUBLISH type.
        return (MqttPublishMessage) createMqttMessage(topic, messageId, payload, qosLevel, MqttMessageType.PUBLISH);
    }

    /**
     * 创建Mqtt消息
     *
     * @param topic
     *            主题
     * @param messageId
     *            消息编号
     * @param payload
     *            载荷
     * @param qosLevel
     *            服务质量
     * @param messageType
     *            消息类型
     * @return Mqtt消息
     */
    public static MqttMessage createMqttMessage(String topic, int messageId, ByteBuf payload, MqttQoS qosLevel, MqttMessageType messageType) {
        // Dup, retain and remaining length are fixed at false, false and 0; only the type and QoS
        // vary between calls.
        MqttFixedHeader fixedHeader = new MqttFixedHeader(messageType, false, qosLevel, false, 0);
        // A publish variable header is built whatever the type, so the result fits the PUBLISH
        // layout.
        MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, messageId);
        return MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * 字节转换
     *
     * @param payload
     *            载荷
     * @return 转换后的字符串
     * @throws UnsupportedEncodingException
     *             不支持字符集异常
     */
    public static String transByteBufToString(ByteBuf payload) throws UnsupportedEncodingException {
        // Sizes the array to the readable bytes only; for example, 5 readable bytes give a 5-byte
        // array.
        byte[] byteArray = new byte[payload.readableBytes()];
        // Advances the reader index to the end, so the buffer reads as empty afterwards.
        payload.readBytes(byteArray);
        String result = new String(byteArray, PushConstant.ENCODE);
        return result;
    }

    /**
     * 发布消息
     *
     * @param channel
     *            通道
     * @param publishMessage
     *            发布消息
     */
    public static void publishMessage(Channel channel, MqttPublishMessage publishMessage) throws Exception {
        MqttQoS qosLevel = publishMessage.fixedHeader().qosLevel();
        // QoS 1的消息监控ACK
        switch (qosLevel) {
            // QoS 1 messages are registered with the QoS processor before the write, so an
            // acknowledgement that arrives quickly is already being watched for.
            case AT_LEAST_ONCE:
                IQosProcesser qosProcesser = QosManager.getQosProcesser();
                qosProcesser.monitorAck(channel, publishMessage);
                // A closed channel skips the write, although the QoS 1 message has already been
                // registered above.
                if (channel.isOpen()) {
                    // CLOSE_ON_FAILURE closes the channel when the write fails.
                    channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
                break;
            // QoS 0 and QoS 2 messages are written without ACK tracking.
            default:
                if (channel.isOpen()) {
                    channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
                break;
        }
    }

}
