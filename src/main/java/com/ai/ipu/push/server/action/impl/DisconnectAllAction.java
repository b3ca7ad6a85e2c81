/*
 * Closes the channel of every entry in MqttEntityManager's channel map. It removes no entries
 * itself and always reports success.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.concurrent.ConcurrentMap;

/**
 * 断开所有连接
 */
public class DisconnectAllAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        for (ChannelEntity channelEntity : channelEntityMap.values()) {
            channelEntity.getChannel().close();
        }
        IData result = new DataMap();
        result.put("msg", "断开所有连接的任务成功");
        return result;
    }
}
