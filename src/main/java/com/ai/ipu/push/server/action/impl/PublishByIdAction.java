/*
 * Sends the "msg" text to one client on the calling thread. The topic name is the client id
 * itself, the message id is the channel's remote port, and QoS is AT_MOST_ONCE.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 发送一个消息给指定的人
 */
public class PublishByIdAction implements IPushAction {
    @Override
    public IData doAction(IData param) {
        String content = param.getString("msg");
        String clientId = param.getString("clientId");
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        if (channelEntity != null) {
            Channel channel = channelEntity.getChannel();
            int messageId = IpUtil.getRemotePort(channel);
            MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(clientId, messageId, content, MqttQoS.AT_MOST_ONCE);
            // A send failure is only logged, and the result below still reports success.
            try {
                NettyMqttUtil.publishMessage(channel, publishMessage);
            } catch (Exception e) {
                IpuUtility.error("推送消息给指定人的任务失败:" + e.getMessage());
            }
            IData result = new DataMap();
            result.put("msg", "推送消息给指定人的任务成功");
            return result;
        } else {
            IData result = new DataMap();
            result.put("msg", "推送消息给指定人的任务失败:[" + clientId + "]客户端不存在");
            return result;
        }
    }
}
