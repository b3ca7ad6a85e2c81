/*
 * Sends the "msg" text to every connected MQTT channel. It queues one task per channel on
 * PushActionManager's shared pool and returns right away. The success result therefore reflects
 * only that the tasks were submitted, not that anything was delivered.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

public class PublishAllAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        final String content = param.getString("msg");
        final ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        try {
            for (final ChannelEntity channelEntity : channelEntityMap.values()) {
               PushActionManager.executeActionByThreadPool(new Runnable() {
                   @Override
                   public void run() {
                       Channel channel = channelEntity.getChannel();
                       // The message id is the channel's remote port, and the topic is the fixed
                       // name "all". QoS is AT_MOST_ONCE, so nothing is retried.
                       int messageId = IpUtil.getRemotePort(channel);
                       MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage("all", messageId, content, MqttQoS.AT_MOST_ONCE);
                       try {
                           NettyMqttUtil.publishMessage(channel, publishMessage);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               });
            }
        } catch (Exception e) {
            IpuUtility.error("推送消息异常" + e.getMessage());
        }
        IData result = new DataMap();
        result.put("msg", "推送消息给所有人的任务成功");
        return result;
    }
}
