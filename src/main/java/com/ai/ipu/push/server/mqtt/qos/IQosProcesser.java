/*
 * Contract for QoS acknowledgement handling, with one hook for an outgoing PUBLISH that expects an
 * ack and one for an incoming PUBACK.
 */
package com.ai.ipu.push.server.mqtt.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public interface IQosProcesser {
    public void monitorAck(Channel channel, MqttPublishMessage publishMessage) throws Exception;

    public void responseAck(Channel channel, MqttPubAckMessage publishAckMessage) throws Exception;
}
