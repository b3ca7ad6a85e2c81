/*
 * Handles an MQTT UNSUBSCRIBE by removing the sending channel from each listed topic in
 * MqttEntityManager, then returns an UNSUBACK for the caller to send.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import java.util.List;

public class UnsubscribeProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
        List<String> topics = unsubscribeMessage.payload().topics();

        // Topics are removed one at a time in request order, and a single UNSUBACK covers the
        // whole list.
        for (String topic : topics) {
            MqttEntityManager.unregisterTopic(channel, topic);
        }

        MqttUnsubAckMessage unsubAckMessage = NettyMqttUtil.createMqttUnsubAckMessage(unsubscribeMessage);
        return unsubAckMessage;
    }

}
