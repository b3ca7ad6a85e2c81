/*
 * No-op topic handler that serves as the fallback default and ignores every published message.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefaultTopicResponse implements ITopicResponse {

    @Override
    public void doResponse(String topicName, Channel channel, MqttPublishMessage msg) {
    }

}
