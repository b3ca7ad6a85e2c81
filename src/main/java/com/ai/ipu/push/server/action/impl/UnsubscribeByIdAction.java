/*
 * Removes one topic subscription for a connected client through MqttEntityManager, and reports the
 * outcome under X_RESULT_INFO.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class UnsubscribeByIdAction implements IPushAction {

    @Override
    public IData doAction(IData param) {

        String clientId = param.getString("clientId");
        String topic = param.getString("topic");
        if (topic == null) {
            IpuUtility.error("参数异常：取消订阅主题为空!");
        }

        IData result = new DataMap();
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        // A client with no channel on this node gets a "not connected" message and nothing is
        // changed.
        if (channelEntity == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        } else {
            MqttEntityManager.unregisterTopic(channelEntity.getChannel(), topic);
            result.put("X_RESULT_INFO", clientId + "取消订阅主题成功:" + topic);
        }
        return result;
    }
}
