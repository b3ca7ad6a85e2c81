/*
 * Callback a topic handler implements to react to one MQTT PUBLISH message arriving on a channel.
 */
package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public interface ITopicResponse {

    void doResponse(String topicName, Channel channel, MqttPublishMessage msg) throws Exception;

}
