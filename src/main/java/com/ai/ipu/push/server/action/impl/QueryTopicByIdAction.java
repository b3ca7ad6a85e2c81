/*
 * Lists the topics one connected client is subscribed to, as a comma-separated string under
 * "topics".
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.util.internal.ConcurrentSet;

public class QueryTopicByIdAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        String clientId = param.getString("clientId");
        // A null id is reported through IpuUtility.error before the lookup below.
        if (clientId == null) {
            IpuUtility.error("参数异常：客户端ID为空!");
        }
        IData result = new DataMap();
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        if (channelEntity == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
            return result;
        }
        ConcurrentSet<TopicEntity> topicEntities = channelEntity.getTopics();
        StringBuilder buff = new StringBuilder();
        // The order follows the set's iteration. For topics a and b, "a,b," is built, then the
        // trailing comma is cut to give "a,b". No topics yields "".
        for (TopicEntity topicEntity : topicEntities) {
            buff.append(topicEntity.getTopic()).append(",");
        }
        if (buff.length() > 0) {
            buff.setLength(buff.length() - 1);
        }
        result.put("topics", buff.toString());
        return result;
    }
}
