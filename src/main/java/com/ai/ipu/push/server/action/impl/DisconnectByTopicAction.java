/*
 * Closes every channel subscribed to the given topic. An unknown topic closes nothing, but success
 * is still reported.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

/**
 * 按主题断开连接
 */
public class DisconnectByTopicAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        String topic = param.getString("topic");
        TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
        if (topicEntity != null) {
            for (Channel channel : topicEntity.getChannels()) {
                channel.close();
            }
        }
        IData result = new DataMap();
        result.put("msg", "按主题断开连接的任务成功[" + topic + "]");
        return result;
    }
}
