/*
 * Sends the "msg" text to every channel subscribed to "topic", queuing one task per channel on the
 * shared pool. The method returns before any send completes.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

/**
 * 发送一个消息给订阅指定主题的人
 */
public class PublishByTopicAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        final String content = param.getString("msg");
        final String topic = param.getString("topic");
        TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
        // An unknown topic returns null instead of a result map, so callers must handle null.
        if (topicEntity == null) {
            return null;
        }
        ConcurrentSet<Channel> channels = topicEntity.getChannels();
        for (final Channel channel : channels) {
            PushActionManager.executeActionByThreadPool(new Runnable() {
                @Override
                public void run() {
                    int messageId = IpUtil.getRemotePort(channel);
                    // QoS is looked up per subscriber, using the client id stored on the channel
                    // and this topic, so each client receives the level it subscribed with.
                    MqttQoS qos = MqttEntityManager.getQos(NettyAttrUtil.takeClientId(channel), topic);
                    MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content, qos);
                    try {
                        NettyMqttUtil.publishMessage(channel, publishMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        IData result = new DataMap();
        result.put("msg", "推送消息给指定主题的任务成功");
        return result;
    }
}
