/*
 * Sample topic handler that decodes a PUBLISH payload as text in the shared encoding and prints it
 * to standard output.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefineTopicResponse implements ITopicResponse {

    @Override
    public void doResponse(String topicName, Channel channel, MqttPublishMessage msg) throws Exception {
        // Decoding consumes the payload's readable bytes, so any later reader of the same buffer
        // finds it empty.
        String msgContent = NettyMqttUtil.transByteBufToString(msg.payload());
        System.out.println("DefineTopicResponse参数:" + msgContent);
    }

}
